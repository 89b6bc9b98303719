/*
 * Ties the base album screen to album 471013. The constructor passes the id, the manager class,
 * its prefix, the artwork and the four track arrays. Each override forwards to
 * Audio471013_PlaylistManager or creates this album's own track-info classes. Those classes fill
 * the fields below on the UI thread, and trackInfoLines hands them to dialog 2.
 */
package com.nordeto.tygamusicofalbum;

import android.content.Intent;

/**
 * The screen of album 471013. The fields hold what the track-info dialog shows.
 */
public class Audio471013 extends AlbumActivity {
    String trackInfoError;
    String trackTitle;
    String albumTitle;
    String albumArtist;
    String albumDetails;
    String trackComment;
    String trackDescription;
    boolean trackInfoReady;

    public Audio471013() {
        // The four array ids must stay in the order files, titles, descriptions, track types,
        // which the expand request reads by index.
        super("471013", Audio471013_PlaylistManager.class, Audio471013_PlaylistManager.getPrefix(), R.drawable.artwork_471013,
                R.array.audio471013_files, R.array.audio471013_titles, R.array.audio471013_descriptions,
                R.array.audio471013_track_types);
    }

    @Override
    Playlist basePlaylist() {
        // Only the title and description are set; the tracks stay empty until the manager expands
        // the playlist.
        Playlist playlist = new Playlist("471013", getString(R.string.audio471013_title));
        playlist.description = getString(R.string.audio471013_description);
        return playlist;
    }

    @Override
    Intent managerLoadIntent(String fileName) {
        return Audio471013_PlaylistManager.loadIntent(this, fileName);
    }

    @Override
    boolean managerIsLoadingOrExpanding() {
        return Audio471013_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    Playlist currentPlaylist() {
        // The playlist is held by the manager, not by this activity, so every screen call reads it
        // afresh.
        return Audio471013_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio471013_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    TrackInfoLoader.TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audio471013_ItemTrackInfoListener(this, item);
    }

    @Override
    TrackInfoCallback albumInfoCallback(AudioItem item) {
        return new Audio471013_AlbumInfoCallback(this, item);
    }

    @Override
    Runnable noAlbumInfoTask(AudioItem item) {
        return new Audio471013_ItemTrackInfoTask(this, item);
    }

    @Override
    Runnable trackInfoErrorTask() {
        return new Audio471013_TrackInfoErrorTask(this);
    }

    @Override
    String[] trackInfoLines() {
        // The array order is the dialog's line order. trackInfoText drops null and empty entries,
        // so fields never filled add no lines.
        return new String[] {trackTitle, albumTitle, albumArtist, albumDetails, trackComment, trackDescription};
    }
}
