/*
 * Exercises the playlist manager services under Robolectric: each test drives one manager subclass
 * with its own action prefix, so receivers and persisted status from one test do not cross into
 * another. listen registers a local receiver that records every broadcast under that prefix, and
 * run pushes one intent through a new service instance and returns the last recorded broadcast.
 * Extras share the fixed EXTRA key prefix across all managers. The later tests call the service
 * and the loader, saver and expander objects directly, so a cancel set on one instance is still
 * there when its next step runs.
 */
package com.nordeto.tygamusicofalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.nordeto.tygamusicofalbum.PlaylistManager.extra.";

    private Application app;
    /**
     * Filled only by the receiver from listen; JUnit makes a new test instance per test, so
     * entries never carry over between tests.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        // These five suffixes are every outcome the tests check; a broadcast with any other action
        // would not be recorded.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // Kept in the filter so that intents carrying the default category, as well as those with
        // none, still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Runs one intent through a new manager, as the platform does, and gives its last broadcast. */
    private Intent run(Class<? extends IntentService> manager, Intent intent) {
        // Cleared first so the returned entry belongs to this intent, while broadcasts.get(0)
        // still shows the first broadcast of the same run.
        broadcasts.clear();
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        // LocalBroadcastManager delivers through a main-looper handler, so without idling the list
        // stays empty and get(size - 1) becomes get(-1), which throws.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * SAVE_AFTER_EXPANDING set to true makes one expand intent produce both an expanded and a
     * saved broadcast, as the first test asserts.
     */
    private static Intent expandIntent(String prefix, Class<?> manager, String fileName) {
        return new Intent(prefix + "action.EXPAND", null, RuntimeEnvironment.getApplication(), manager)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.audio472459_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.audio472459_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audio472459_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audio472459_track_types)
                .putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Description is left unset on purpose; the first test checks that it comes back null after a
     * save and load.
     */
    private static Playlist album(String id) {
        Playlist playlist = new Playlist(id, "Album " + id);
        playlist.author = "Author";
        playlist.genre = "Pop";
        playlist.artwork = "cover";
        return playlist;
    }

    @Test
    public void expandBuildsTheTracksFromResourcesAndSavesThemForTheNextLoad() {
        String prefix = Audio472459_PlaylistManager.getActionPrefix();
        listen(prefix);
        // Expansion builds tracks into the playlist already held as loaded, so the metadata comes
        // from here and the tracks come from the resource arrays.
        Audio472459_PlaylistManager.setLoadedPlaylist(album("472459"));

        Intent saved = run(Audio472459_PlaylistManager.class, expandIntent(prefix, Audio472459_PlaylistManager.class, "472459.playlist"));
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("472459", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", saved.getAction());
        assertEquals(PlaylistStatus.SAVED, Audio472459_PlaylistManager.readStatus(app));

        // Cleared so the values checked next must come from the file, not from the object left in
        // memory.
        Audio472459_PlaylistManager.setLoadedPlaylist(null);
        Intent loaded = run(Audio472459_PlaylistManager.class, Audio472459_PlaylistManager.createLoadIntent(app, "472459.playlist"));
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("472459", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audio472459_PlaylistManager.readStatus(app));
        Playlist playlist = Audio472459_PlaylistManager.getLoadedPlaylist();
        assertEquals("Album 472459", playlist.title);
        assertEquals("Author", playlist.author);
        assertEquals("cover", playlist.artwork);
        assertNull(playlist.description);
        assertEquals(3, playlist.tracks.size());
        AudioItem second = playlist.tracks.get(1);
        assertEquals("Track 2", second.title);
        assertEquals("Track 2 of Album 472459", second.description);
        assertEquals("http://localhost:8765/472459/472459-2.mp3", second.file);
        assertEquals("audio/mpeg", second.type);
        // The expanded tracks carry an empty path rather than null, and that survives the save and
        // load.
        assertEquals("", second.path);
    }

    @Test
    public void loadReportsStaleMissingUnnamedAndUnreadableFiles() throws Exception {
        String prefix = Audio472457_PlaylistManager.getActionPrefix();
        listen(prefix);
        new Playlist.PlaylistLoader(album("472457")).save(app, "old.playlist");
        // Sleeping 20 ms before loading with a 5 ms maximum age makes the file at least 15 ms too
        // old, so STALE is certain and not a timing race.
        Thread.sleep(20);
        Intent stale = run(Audio472457_PlaylistManager.class,
                Audio472457_PlaylistManager.createLoadIntent(app, "old.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // A file that does not exist is reported under NOT_LOADED, not ERROR, with its own status.
        Intent missing = run(Audio472457_PlaylistManager.class, Audio472457_PlaylistManager.createLoadIntent(app, "none.playlist"));
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        // An empty name is treated as a loading error, not as a missing file.
        Intent unnamed = run(Audio472457_PlaylistManager.class, Audio472457_PlaylistManager.createLoadIntent(app, ""));
        assertEquals(prefix + "broadcast.ERROR", unnamed.getAction());
        assertEquals("ERROR_LOADING", unnamed.getStringExtra(EXTRA + "STATUS"));

        // Mode 0 is MODE_PRIVATE; the three bytes are not a valid saved playlist, so loading it
        // has to fail.
        try (FileOutputStream out = app.openFileOutput("bad.playlist", 0)) {
            out.write(new byte[] {1, 2, 3});
        }
        Intent unreadable = run(Audio472457_PlaylistManager.class, Audio472457_PlaylistManager.createLoadIntent(app, "bad.playlist"));
        assertEquals("ERROR_LOADING", unreadable.getStringExtra(EXTRA + "STATUS"));
        // The failure is kept as well as broadcast: readStatus reads it back after the service has
        // finished.
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio472457_PlaylistManager.readStatus(app));
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsThereIsNone() throws Exception {
        String prefix = Audio472455_PlaylistManager.getActionPrefix();
        listen(prefix);
        Playlist current = album("472455");
        current.tracks.add(new AudioItem("One", "First", "http://localhost:8765/472455/472455-1.mp3", "audio/mpeg"));
        Audio472455_PlaylistManager.setCurrentPlaylist(current);
        Intent save = new Intent(prefix + "action.SAVE", null, app, Audio472455_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "472455.playlist");

        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", run(Audio472455_PlaylistManager.class, save).getAction());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "472455.playlist");
        assertEquals("One", loader.getPlaylist(app).tracks.get(0).title);
        // The timestamp comes from the saved file, so a value within a minute of now shows it was
        // written by this save.
        assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);

        Audio472455_PlaylistManager.setCurrentPlaylist(null);
        // The same save intent is reused, so the only change from the run above is the missing
        // current playlist.
        Intent none = run(Audio472455_PlaylistManager.class, save);
        assertEquals(prefix + "broadcast.ERROR", none.getAction());
        assertEquals("ERROR_SAVING", none.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsTheManagersLaterWork() throws Exception {
        String prefix = Audio472461_PlaylistManager.getActionPrefix();
        listen(prefix);
        // UNKNOWN is what readStatus gives before this manager has stored any status.
        assertEquals(PlaylistStatus.UNKNOWN, Audio472461_PlaylistManager.readStatus(app));
        new Playlist.PlaylistLoader(album("472461")).save(app, "472461.playlist");
        // One instance is kept on purpose: run() builds a new manager per intent, which would lose
        // the cancel set below.
        Audio472461_PlaylistManager manager = Robolectric.buildIntentService(Audio472461_PlaylistManager.class).create().get();
        // The cancel goes through onStartCommand on the same instance, so it is in effect before
        // any onHandleIntent call that follows.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL", null, app, Audio472461_PlaylistManager.class), 0, 1);

        manager.onHandleIntent(Audio472461_PlaylistManager.buildLoadIntent(app, "472461.playlist"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // A cancelled load does not set the current playlist.
        assertNull(Audio472461_PlaylistManager.getCurrentPlaylist());

        Audio472461_PlaylistManager.setCurrentPlaylist(album("472461"));
        manager.onHandleIntent(expandIntent(prefix, Audio472461_PlaylistManager.class, "472461.playlist"));
        shadowOf(Looper.getMainLooper()).idle();
        // broadcasts is not cleared between these direct calls, so index 1 is the expansion's
        // broadcast, after the load's at index 0.
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
        assertFalse(Audio472461_PlaylistManager.isLoadingOrExpanding(app));
        // The expansion stopped before adding any track, and the loading or expanding state was
        // cleared.
        assertTrue(Audio472461_PlaylistManager.getCurrentPlaylist().tracks.isEmpty());
    }

    @Test
    public void cancelStopsALoadASaveAndAnExpansionBetweenTracks() throws Exception {
        Playlist playlist = album("472452");
        playlist.tracks.add(new AudioItem("One", "First", "url1", "audio/mpeg"));
        playlist.tracks.add(new AudioItem("Two", "Second", "url2", "audio/mpeg"));
        new Playlist.PlaylistLoader(playlist).save(app, "472452.playlist");

        // the cancel arrives once the file is open
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(new ContextWrapper(app) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                // State is flipped inside openFileInput, so the cancel lands after loading has
                // started but before any content is read.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                return super.openFileInput(name);
            }
        }, "472452.playlist");
        assertTrue(loader.isCancelled());
        assertNull(loader.getPlaylist(app));

        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
        try {
            saver.save(new ContextWrapper(app) {
                @Override
                public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
                    // Cancelled in the same way, but while the output file is being opened.
                    saver.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                    return super.openFileOutput(name, mode);
                }
            }, "472452.playlist");
            // Reached only if save returns normally; a cancelled save has to throw
            // InterruptedIOException.
            fail();
        } catch (InterruptedIOException e) {
            // The file saved above under this name is gone as well, so a cancelled save leaves no
            // file at all.
            assertFalse(app.getFileStreamPath("472452.playlist").exists());
        }

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("472452", "Album");
        // Cancelled before any track is added, so the one-element arrays passed next must add
        // nothing.
        expander.cancel();
        String[] one = {"x"};
        assertTrue(expander.addTracks(one, one, one, one).build().tracks.isEmpty());
        assertTrue(expander.isCancelled());
    }
}
