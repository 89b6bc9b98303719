/*
 * Plays one track at a time with a single MediaPlayer, started by a PLAY intent carrying FROM_URI.
 * Preparation is asynchronous. onPrepared starts playback, onCompletion plays the next track of
 * the static playlist, and onError releases the player. onPlaylistLoaded sets that playlist,
 * onPlaylistExpanded swaps it, and all instances share it.
 */
package com.nordeto.tygamusicofalbum;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays a track from its cached file or its URL, then goes on with the next track of the
 * playlist it was given.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    static final String ACTION_PLAY = "com.nordeto.tygamusicofalbum.AudioService.action.PLAY";
    static final String EXTRA_FROM_URI = "com.nordeto.tygamusicofalbum.extra.FROM_URI";

    private static volatile Playlist playlist;

    private MediaPlayer player;
    private String currentUri;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /** The expanded playlist replaces the one with its id, so playing goes on with its tracks. */
    static void onPlaylistExpanded(Playlist expanded) {
        Playlist current = playlist;
        // Only a playlist with the same non-null id replaces the current one; with no current
        // playlist, an expanded one is ignored.
        if (current != null && expanded != null && current.id != null && current.id.equals(expanded.id)) {
            playlist = expanded;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    private void play(String uri) {
        // Any earlier player is released first, so only one plays; a null or empty uri just stops
        // playback.
        stop();
        if (uri == null || uri.isEmpty()) {
            return;
        }
        currentUri = uri;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(uri);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            stop();
        }
    }

    private void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        play(nextTrack(currentUri));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and move on to the next track.
        return true;
    }

    /** The path (if cached) or URL of the track after uri in the playlist, or null. */
    private static String nextTrack(String uri) {
        Playlist current = playlist;
        if (current != null) {
            // The bound i + 1 < size skips the last track, so the last track or an unknown uri
            // gives null and playback ends.
            for (int i = 0; i + 1 < current.tracks.size(); i++) {
                AudioItem item = current.tracks.get(i);
                if (uri.equals(item.file) || uri.equals(item.path)) {
                    AudioItem next = current.tracks.get(i + 1);
                    // An empty path never names a regular file, so the track's URL is used until
                    // the cache has stored it.
                    return new File(next.path).isFile() ? next.path : next.file;
                }
            }
        }
        return null;
    }
}
