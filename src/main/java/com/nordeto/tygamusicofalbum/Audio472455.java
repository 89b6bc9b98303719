/*
 * Ties the base album screen to album 472455 and its manager. Its dialog 2 shows the track's tags
 * and file path instead of album details. The track-info classes fill the fields below on the UI
 * thread, and trackInfoLines gives them to dialog 2 in a fixed order.
 */
package com.nordeto.tygamusicofalbum;

import android.content.Intent;

/**
 * The screen of album 472455. The fields hold what the track-info dialog shows.
 */
public class Audio472455 extends AlbumActivity {
    String trackInfoError;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackPath;
    boolean editingTrack;

    public Audio472455() {
        // The array ids must stay in the order files, titles, descriptions, track types, which the
        // expand request reads by index.
        super("472455", Audio472455_PlaylistManager.class, Audio472455_PlaylistManager.getActionPrefix(), R.drawable.artwork_472455,
                R.array.audio472455_files, R.array.audio472455_titles, R.array.audio472455_descriptions,
                R.array.audio472455_track_types);
    }

    @Override
    Playlist basePlaylist() {
        // The base playlist sets the description, author and category; the tracks arrive when the
        // manager expands it.
        Playlist playlist = new Playlist("472455", getString(R.string.audio472455_title));
        playlist.description = getString(R.string.audio472455_description);
        playlist.author = getString(R.string.audio472455_author);
        playlist.category = getString(R.string.audio472455_category);
        return playlist;
    }

    @Override
    Intent managerLoadIntent(String fileName) {
        return Audio472455_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    boolean managerIsLoadingOrExpanding() {
        return Audio472455_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    Playlist currentPlaylist() {
        // The playlist lives in the manager, so every screen call reads it afresh.
        return Audio472455_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472455_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoLoader.TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audio472455_ItemTrackInfoListener(this, item);
    }

    @Override
    TrackInfoCallback albumInfoCallback(AudioItem item) {
        return new Audio472455_AlbumInfoCallback(this, item);
    }

    @Override
    Runnable noAlbumInfoTask(AudioItem item) {
        return new Audio472455_ItemTrackInfoTask(this, item);
    }

    @Override
    Runnable trackInfoErrorTask() {
        return new Audio472455_TrackInfoErrorTask(this);
    }

    @Override
    String[] trackInfoLines() {
        // The album comes before the artist in the dialog, unlike the field order above;
        // trackInfoText skips null and empty entries.
        return new String[] {trackTitle, trackAlbum, trackArtist, trackGenre, trackComment, trackPath};
    }
}
