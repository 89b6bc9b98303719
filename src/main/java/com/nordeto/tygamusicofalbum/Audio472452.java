/*
 * Ties the base album screen to album 472452. The constructor passes the id, the manager class,
 * its action prefix, the artwork and the four track arrays. Each override forwards to
 * Audio472452_PlaylistManager or creates this album's own track-info classes. Those classes fill
 * the fields below on the UI thread for dialog 2.
 */
package com.nordeto.tygamusicofalbum;

import android.content.Intent;

/**
 * The screen of album 472452. The fields hold what the track-info dialog shows.
 */
public class Audio472452 extends AlbumActivity {
    String trackInfoError;
    String trackTitle;
    String albumTitle;
    String albumArtist;
    String albumDetails;
    String trackComment;
    String trackDescription;
    boolean trackInfoReady;

    public Audio472452() {
        // The array ids must stay in the order files, titles, descriptions, track types, because
        // the expand request reads them by index.
        super("472452", Audio472452_PlaylistManager.class, Audio472452_PlaylistManager.getActionPrefix(), R.drawable.artwork_472452,
                R.array.audio472452_files, R.array.audio472452_titles, R.array.audio472452_descriptions,
                R.array.audio472452_track_types);
    }

    @Override
    Playlist basePlaylist() {
        // The folder, album and artist are set but no description. AlbumInfo.details therefore
        // gets whatever description Playlist starts with.
        Playlist playlist = new Playlist("472452", getString(R.string.audio472452_title));
        playlist.folder = getString(R.string.audio472452_folder);
        playlist.album = getString(R.string.audio472452_title);
        playlist.artist = getString(R.string.audio472452_artist);
        return playlist;
    }

    @Override
    Intent managerLoadIntent(String fileName) {
        return Audio472452_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    boolean managerIsLoadingOrExpanding() {
        return Audio472452_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    Playlist currentPlaylist() {
        // The playlist lives in the manager, so every screen call reads it afresh.
        return Audio472452_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472452_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoLoader.TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audio472452_ItemTrackInfoListener(this, item);
    }

    @Override
    TrackInfoCallback albumInfoCallback(AudioItem item) {
        return new Audio472452_AlbumInfoCallback(this, item);
    }

    @Override
    Runnable noAlbumInfoTask(AudioItem item) {
        return new Audio472452_ItemTrackInfoTask(this, item);
    }

    @Override
    Runnable trackInfoErrorTask() {
        return new Audio472452_TrackInfoErrorTask(this);
    }

    @Override
    String[] trackInfoLines() {
        // The array order is the dialog's line order; trackInfoText skips null and empty entries.
        return new String[] {trackTitle, albumTitle, albumArtist, albumDetails, trackComment, trackDescription};
    }
}
