/*
 * Hooks album 472461 into AlbumActivity by passing its id, Audio472461_PlaylistManager with its
 * action prefix, the artwork and four string-array resources to the base constructor. The playlist
 * overrides all delegate to that manager's static methods, and basePlaylist builds the starting
 * playlist from string resources. The track-info overrides each return a new helper bound to this
 * activity, and trackInfoLines returns the six track fields for display.
 */
package com.nordeto.tygamusicofalbum;

import android.content.Intent;

/**
 * The screen of album 472461. The fields hold what the track-info dialog shows.
 */
public class Audio472461 extends AlbumActivity {
    String trackInfoError;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackNotes;
    String trackComment;
    String trackDescription;
    boolean showingTrackInfo;

    public Audio472461() {
        super("472461", Audio472461_PlaylistManager.class, Audio472461_PlaylistManager.getActionPrefix(), R.drawable.artwork_472461,
                R.array.audio472461_files, R.array.audio472461_titles, R.array.audio472461_descriptions,
                R.array.audio472461_track_types);
    }

    @Override
    Playlist basePlaylist() {
        Playlist playlist = new Playlist("472461", getString(R.string.audio472461_title));
        playlist.description = getString(R.string.audio472461_description);
        // The same string resource as the title, so this playlist's album name equals its title.
        playlist.album = getString(R.string.audio472461_title);
        playlist.artist = getString(R.string.audio472461_artist);
        return playlist;
    }

    @Override
    Intent managerLoadIntent(String fileName) {
        return Audio472461_PlaylistManager.buildLoadIntent(this, fileName);
    }

    @Override
    boolean managerIsLoadingOrExpanding() {
        return Audio472461_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472461_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoLoader.TrackInfoListener trackInfoListener(AudioItem item) {
        return new ItemTrackInfoListener(this, item);
    }

    @Override
    TrackInfoCallback albumInfoCallback(AudioItem item) {
        return new AlbumInfoCallback(this, item);
    }

    @Override
    Runnable noAlbumInfoTask(AudioItem item) {
        return new ItemTrackInfoTask(this, item);
    }

    @Override
    Runnable trackInfoErrorTask() {
        return new TrackInfoErrorTask(this);
    }

    @Override
    String[] trackInfoLines() {
        // The order is title, album, artist, notes, comment, description, and fields not yet set
        // come back as null.
        return new String[] {trackTitle, trackAlbum, trackArtist, trackNotes, trackComment, trackDescription};
    }
}
