/*
 * Wires album 472459 into AlbumActivity. The constructor passes the base class the album id,
 * Audio472459_PlaylistManager with its action prefix, the artwork and four string-array resources,
 * and every playlist override routes to that manager's static methods. The track-info overrides
 * return Audio472459_ helpers bound to this activity. The listener stores error messages, the
 * album-info callback or the item task fills the info fields, and trackInfoLines hands those
 * fields back in a fixed order.
 */
package com.nordeto.tygamusicofalbum;

import android.content.Intent;

/**
 * The screen of album 472459. The fields hold what the track-info dialog shows.
 */
public class Audio472459 extends AlbumActivity {
    String trackInfoError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    /**
     * Both the album-info callback and the item task set this to true just before they show dialog
     * 2.
     */
    boolean infoReady;

    public Audio472459() {
        super("472459", Audio472459_PlaylistManager.class, Audio472459_PlaylistManager.getActionPrefix(), R.drawable.artwork_472459,
                R.array.audio472459_files, R.array.audio472459_titles, R.array.audio472459_descriptions,
                R.array.audio472459_track_types);
    }

    @Override
    Playlist basePlaylist() {
        Playlist playlist = new Playlist("472459", getString(R.string.audio472459_title));
        playlist.author = getString(R.string.audio472459_author);
        playlist.description = getString(R.string.audio472459_description);
        playlist.genre = getString(R.string.audio472459_genre);
        return playlist;
    }

    @Override
    Intent managerLoadIntent(String fileName) {
        return Audio472459_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    boolean managerIsLoadingOrExpanding() {
        return Audio472459_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472459_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472459_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    TrackInfoLoader.TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audio472459_ItemTrackInfoListener(this, item);
    }

    @Override
    TrackInfoCallback albumInfoCallback(AudioItem item) {
        return new Audio472459_AlbumInfoCallback(this, item);
    }

    @Override
    Runnable noAlbumInfoTask(AudioItem item) {
        return new Audio472459_ItemTrackInfoTask(this, item);
    }

    @Override
    Runnable trackInfoErrorTask() {
        return new Audio472459_TrackInfoErrorTask(this);
    }

    @Override
    String[] trackInfoLines() {
        // The order is title, album, artist, year, comment, path, and any field not yet set is
        // null in the array.
        return new String[] {infoTitle, infoAlbum, infoArtist, infoYear, infoComment, infoPath};
    }
}
