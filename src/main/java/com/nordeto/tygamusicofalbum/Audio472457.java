/*
 * Ties the base album screen to album 472457 and its manager. Its dialog 2 lists the title, album,
 * artist, year, comment and file name. The track-info classes fill the info fields below on the UI
 * thread.
 */
package com.nordeto.tygamusicofalbum;

import android.content.Intent;

/**
 * The screen of album 472457. The fields hold what the track-info dialog shows.
 */
public class Audio472457 extends AlbumActivity {
    String trackInfoError;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoComment;
    String infoFile;
    boolean infoDialogRequested;

    public Audio472457() {
        // The array ids must stay in the order files, titles, descriptions, track types, which the
        // expand request reads by index.
        super("472457", Audio472457_PlaylistManager.class, Audio472457_PlaylistManager.getActionPrefix(), R.drawable.artwork_472457,
                R.array.audio472457_files, R.array.audio472457_titles, R.array.audio472457_descriptions,
                R.array.audio472457_track_types);
    }

    @Override
    Playlist basePlaylist() {
        // The description becomes AlbumInfo.details, and the artist and genre are the album
        // defaults set before expanding.
        Playlist playlist = new Playlist("472457", getString(R.string.audio472457_title));
        playlist.description = getString(R.string.audio472457_description);
        playlist.artist = getString(R.string.audio472457_artist);
        playlist.genre = getString(R.string.audio472457_genre);
        return playlist;
    }

    @Override
    Intent managerLoadIntent(String fileName) {
        return Audio472457_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    boolean managerIsLoadingOrExpanding() {
        return Audio472457_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    Playlist currentPlaylist() {
        // The playlist lives in the manager, so every screen call reads it afresh.
        return Audio472457_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoLoader.TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audio472457_ItemTrackInfoListener(this, item);
    }

    @Override
    TrackInfoCallback albumInfoCallback(AudioItem item) {
        return new Audio472457_AlbumInfoCallback(this, item);
    }

    @Override
    Runnable noAlbumInfoTask(AudioItem item) {
        return new Audio472457_ItemTrackInfoTask(this, item);
    }

    @Override
    Runnable trackInfoErrorTask() {
        return new Audio472457_TrackInfoErrorTask(this);
    }

    @Override
    String[] trackInfoLines() {
        // The array order is the dialog's line order; trackInfoText drops null and empty entries.
        return new String[] {infoTitle, infoAlbum, infoArtist, infoYear, infoComment, infoFile};
    }
}
