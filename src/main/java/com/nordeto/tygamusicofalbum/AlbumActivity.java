/*
 * Base screen for one album. On create it shows the artwork, binds the audio cache and registers
 * for the playlist manager's local broadcasts. It then either draws the playlist the manager
 * already holds or asks the manager to load the playlist file. A missing file makes the receiver
 * seed a base playlist and ask the manager to expand it from string arrays, and each later
 * broadcast redraws the list. A tap plays a cached track or downloads it with a pending intent
 * that reopens this screen. A long press runs a TrackInfoLoader whose result ends in a subclass
 * task and dialog 2.
 */
package com.nordeto.tygamusicofalbum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * What the six album screens share: the album's playlist from its manager, the tracks, played
 * from the audio cache, the track-info dialog and the volume bar.
 */
abstract class AlbumActivity extends Activity {
    /**
     * Carries the track index in the pending intent built by playTrack and is read back in
     * onNewIntent.
     */
    static final String EXTRA_TRACK = "com.nordeto.tygamusicofalbum.extra.TRACK";
    /**
     * Prefix of the extra names sent to the playlist managers; it is the same for every album,
     * while action names use managerPrefix instead.
     */
    private static final String EXTRA_PREFIX = "com.nordeto.tygamusicofalbum.PlaylistManager.extra.";

    /**
     * Base name of both files: albumId + ".playlist" for the manager and albumId + ".cache" for
     * the audio cache.
     */
    private final String albumId;
    private final Class<?> managerClass;
    private final String managerPrefix;
    private final int artworkId;
    /**
     * Must hold at least four ids in the order files, titles, descriptions, track types, since the
     * expand request reads indexes 0 to 3.
     */
    private final int[] trackArrays;
    /**
     * Null until the service connects and again after it disconnects; playTrack ignores taps while
     * it is null.
     */
    private AudioCacheApi audioCache;
    private AudioManager audioManager;
    private TextView albumTitleView;
    private ListView trackList;
    private SeekBar volumeBar;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Binding is asynchronous, so a tap made before this runs is dropped by playTrack's
            // null check.
            audioCache = ((ServiceBinder<AudioCacheApi>) binder).getService();
            // Points the cache at this album's own file each time the screen binds.
            audioCache.setCurrentFile(albumId + ".cache");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The manager found no saved playlist. The shared playlist is seeded with the base
            // fields and no tracks, and the manager is asked to fill it from the four string
            // arrays. The result is saved under the playlist file name, so a later load can read
            // it.
            if ((managerPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                setCurrentPlaylist(basePlaylist());
                Intent expand = new Intent(managerPrefix + "action.EXPAND", null, AlbumActivity.this, managerClass);
                expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", trackArrays[0]);
                expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", trackArrays[1]);
                expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", trackArrays[2]);
                expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", trackArrays[3]);
                expand.putExtra(EXTRA_PREFIX + "FILENAME", albumId + ".playlist");
                expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
                startService(expand);
            } else if ((managerPrefix + "broadcast.ERROR").equals(action)) {
                // The manager's status text is shown as is, and the track list is left unchanged.
                Toast.makeText(context, intent.getStringExtra(EXTRA_PREFIX + "STATUS"), Toast.LENGTH_LONG).show();
            } else {
                // Reached by PLAYLIST_LOADED and PLAYLIST_EXPANDED, the only other actions the
                // filter admits.
                updateUI();
            }
        }
    };

    /** The new playlist of the album, with the fields from its string resources and no tracks. */
    abstract Playlist basePlaylist();

    abstract Intent managerLoadIntent(String fileName);

    abstract boolean managerIsLoadingOrExpanding();

    abstract Playlist currentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract TrackInfoLoader.TrackInfoListener trackInfoListener(AudioItem item);

    abstract TrackInfoCallback albumInfoCallback(AudioItem item);

    abstract Runnable noAlbumInfoTask(AudioItem item);

    abstract Runnable trackInfoErrorTask();

    /** The lines of the track-info dialog (dialog 2). */
    abstract String[] trackInfoLines();

    /**
     * albumId names the playlist and cache files; trackArrays are the ids of the album's
     * string-arrays: files, titles, descriptions and track types.
     */
    AlbumActivity(String albumId, Class<?> managerClass, String managerPrefix, int artworkId, int... trackArrays) {
        this.albumId = albumId;
        this.managerClass = managerClass;
        this.managerPrefix = managerPrefix;
        this.artworkId = artworkId;
        this.trackArrays = trackArrays;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        ((AspectRatioImageView) findViewById(R.id.artwork)).setImageResource(artworkId);
        albumTitleView = (TextView) findViewById(R.id.album_title);
        trackList = (ListView) findViewById(R.id.tracks);
        volumeBar = (SeekBar) findViewById(R.id.volume);
        // List positions match indexes in playlist.tracks because updateUI builds the adapter from
        // that list in order.
        trackList.setOnItemClickListener((parent, view, position, id) -> playTrack(position));
        trackList.setOnItemLongClickListener((parent, view, position, id) -> {
            // The progress dialog goes up before the loader starts, and each result task removes
            // dialog 3 again. Returning true consumes the long press, so the click listener does
            // not also play the track.
            showDialog(3);
            AudioItem item = currentPlaylist().tracks.get(position);
            new TrackInfoLoader(item, trackInfoListener(item)).start();
            return true;
        });
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user change the stream. The setProgress calls in getVolume
                // arrive with fromUser false, so refreshing the bar never writes the volume back.
                if (fromUser) {
                    seekBarChanged();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        getVolume();

        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request below, so the manager's reply has a receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        Playlist playlist = currentPlaylist();
        // A playlist that already has tracks is drawn at once. A null or empty one means nothing
        // is loaded yet, so the manager is asked to read the playlist file, and its broadcast
        // drives the rest.
        if (playlist != null && !playlist.tracks.isEmpty()) {
            updateUI();
        } else {
            startService(managerLoadIntent(albumId + ".playlist"));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // the audio cache brings the screen back here when a track it downloaded can play
        if (intent.hasExtra(EXTRA_TRACK)) {
            // playTrack checks the index against the current playlist, so an index past the end
            // does nothing.
            playTrack(intent.getIntExtra(EXTRA_TRACK, 0));
        }
    }

    @Override
    protected void onDestroy() {
        // A load or expansion still running is cancelled, since this screen's receiver is
        // unregistered just below.
        if (managerIsLoadingOrExpanding()) {
            startService(new Intent(managerPrefix + "action.CANCEL", null, this, managerClass));
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /** Plays the track from the cache, or downloads it first; the download's end plays it. */
    private void playTrack(int index) {
        Playlist playlist = currentPlaylist();
        // Nothing happens if the cache is not bound yet, no playlist exists or the index is out of
        // range. Example: with 10 tracks, index 10 returns here.
        if (audioCache == null || playlist == null || index < 0 || index >= playlist.tracks.size()) {
            return;
        }
        AudioItem item = playlist.tracks.get(index);
        if (audioCache.isDownloaded(item.file)) {
            // Stores the cached path on the item; the play request below reads it, and so does the
            // track-info path field of one album.
            item.path = audioCache.getItemPath(item.file);
            // The playlist is handed to AudioService before the play request is sent.
            AudioService.onPlaylistLoaded(playlist);
            startService(new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
                    .putExtra(AudioService.EXTRA_FROM_URI, item.path));
        } else {
            // getClass() reopens the concrete album screen, whose onNewIntent then plays this
            // index.
            Intent autoplay = new Intent(this, getClass()).putExtra(EXTRA_TRACK, index);
            // Using the index as request code keeps one pending intent per track.
            // FLAG_UPDATE_CURRENT refreshes its extras when the same track is asked for again.
            PendingIntent autoplayIntent = PendingIntent.getActivity(this, index, autoplay,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            audioCache.downloadItem(item.file, false, true, autoplayIntent);
        }
    }

    /** Called on the track-info loader's thread. */
    void onTrackInfo(AudioItem item, TrackInfo info) {
        // Three outcomes. Null info runs the error task. An album name present builds an AlbumInfo
        // whose details are the playlist description, or "" when there is no playlist. Otherwise
        // the no-album task runs. Example: an album of "" takes the last branch.
        if (info == null) {
            runOnUiThread(trackInfoErrorTask());
        } else if (info.album != null && !info.album.isEmpty()) {
            Playlist playlist = currentPlaylist();
            AlbumInfo albumInfo = new AlbumInfo(info.album, info.artist, info.year, info.genre,
                    playlist != null ? playlist.description : "");
            // The callback object is created on the loader thread; only its onAlbumInfo call is
            // posted to the UI thread.
            TrackInfoCallback callback = albumInfoCallback(item);
            runOnUiThread(() -> callback.onAlbumInfo(albumInfo));
        } else {
            runOnUiThread(noAlbumInfoTask(item));
        }
    }

    /**
     * Rebuilds the title and adapter from scratch on each call, so it can run after every
     * broadcast or dialog result. A null playlist leaves the screen untouched.
     */
    void updateUI() {
        Playlist playlist = currentPlaylist();
        if (playlist == null) {
            return;
        }
        albumTitleView.setText(playlist.title);
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.tracks) {
            titles.add(item.title);
        }
        trackList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    /**
     * The bar's range becomes the stream's number of steps and its position the current level.
     * Example: a max of 15 and a level of 7 put the thumb just before the middle.
     */
    void getVolume() {
        volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    void seekBarChanged() {
        // Flags of 0 change the level without showing the system volume panel or playing a sound.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeBar.getProgress(), 0);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Activity calls onCreateDialog only the first time an id is shown, or after removeDialog.
        // Dialog 3 is the progress shown during a track-info load.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            return progress;
        }
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setMessage(trackInfoText())
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The alert is created once and reused, so its text is rebuilt here on every showDialog(2)
        // from the latest fields.
        if (id == 2) {
            ((AlertDialog) dialog).setMessage(trackInfoText());
        }
    }

    /**
     * Joins the non-null, non-empty lines with newlines, with none at the start or end. Example:
     * {"Song", null, "", "Band"} gives "Song\nBand", and lines that are all empty give "".
     */
    private String trackInfoText() {
        StringBuilder text = new StringBuilder();
        for (String line : trackInfoLines()) {
            if (line != null && !line.isEmpty()) {
                text.append(text.length() > 0 ? "\n" : "").append(line);
            }
        }
        return text.toString();
    }
}
