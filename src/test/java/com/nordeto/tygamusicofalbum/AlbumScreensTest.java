/*
 * Drives the album screens under Robolectric from end to end. It covers opening each screen,
 * expanding, saving and reloading playlists, cancelling a load when the user leaves, downloading
 * and playing tracks, the volume bar, artwork sizing and the track-info dialog. setUp clears every
 * playlist manager's static playlist and resets each album id's registered cache map to null, so
 * each test starts as a new process would. It also binds the audio cache service, which tearDown
 * destroys. Work on other threads is awaited with waitFor, which keeps the main looper running so
 * that posted results are delivered.
 */
package com.nordeto.tygamusicofalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AlbumScreensTest {
    private Application app;
    private ServiceController<AudioCacheService> cache;
    /**
     * Filled by the ShowAlbums helpers; tests read the played path from each intent's
     * AudioService.EXTRA_FROM_URI extra.
     */
    private final List<Intent> played = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Audio471013_PlaylistManager.setSharedPlaylist(null);
        Audio472452_PlaylistManager.setCurrentPlaylist(null);
        Audio472455_PlaylistManager.setCurrentPlaylist(null);
        Audio472457_PlaylistManager.setCurrentPlaylist(null);
        Audio472459_PlaylistManager.setLoadedPlaylist(null);
        Audio472461_PlaylistManager.setCurrentPlaylist(null);
        for (String id : ShowAlbums.IDS) {
            AudioCacheService.registerCache(id + ".cache", null);
        }
        cache = ShowAlbums.bindAudioCache();
    }

    private void runStartedServices() throws Exception {
        ShowAlbums.runStartedServices(played);
    }

    private <T extends Activity> ActivityController<T> start(Class<T> screen) throws Exception {
        return ShowAlbums.start(screen, played);
    }

    private static ListView tracks(Activity activity) {
        return activity.findViewById(R.id.tracks);
    }

    /**
     * Polls up to 500 times, 10 ms apart, so for about five seconds. It idles the main looper on
     * each pass so that results posted from worker threads such as TrackInfoLoader's are handled.
     * The final assert fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void everyAlbumScreenOpensAndShowsItsTracks() throws Exception {
        for (String id : ShowAlbums.IDS) {
            // the player holds the album's playlist when the screen expands it
            AudioService.onPlaylistLoaded(new Playlist(id, "Album " + id));
            // The screen class is found by name, so album id 471013 opens the class Audio471013 in
            // this package.
            Activity activity = start(Class.forName(getClass().getPackage().getName() + ".Audio" + id).asSubclass(Activity.class)).get();
            // Each album's titles come from the string array audio<id>_titles, and the list's row
            // count and first row are checked against it.
            int arrayId = app.getResources().getIdentifier("audio" + id + "_titles", "array", app.getPackageName());
            String[] titles = app.getResources().getStringArray(arrayId);
            assertEquals(id, titles.length, tracks(activity).getAdapter().getCount());
            assertEquals(titles[0], tracks(activity).getAdapter().getItem(0));
            assertEquals("Album " + id, ((TextView) activity.findViewById(R.id.album_title)).getText().toString());
            // The screen's playlist must be the very object that AudioService holds in its static
            // playlist field, which is read here by reflection.
            assertSame(((AlbumActivity) activity).currentPlaylist(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        }
    }

    /**
     * A first start must expand the album and save it as <id>.playlist in the files dir, ending
     * SAVED. Clearing the shared playlist then makes the next start read that file, ending FRESH
     * with its three tracks and its saved description.
     */
    @Test
    public void firstStartExpandsAndSavesThenLaterStartLoadsTheSavedPlaylist() throws Exception {
        start(Audio471013.class);
        assertTrue(new File(app.getFilesDir(), "471013.playlist").isFile());
        assertEquals(PlaylistStatus.SAVED, Audio471013_PlaylistManager.readStatus(app));

        // a new process: the manager holds no playlist and loads the saved one
        Audio471013_PlaylistManager.setSharedPlaylist(null);
        Activity later = start(Audio471013.class).get();
        assertEquals(PlaylistStatus.FRESH, Audio471013_PlaylistManager.readStatus(app));
        assertEquals(3, tracks(later).getAdapter().getCount());
        assertEquals("Songs of the first album", Audio471013_PlaylistManager.getSharedPlaylist().description);
    }

    @Test
    public void leavingTheScreenWhileLoadingCancelsTheManager() throws Exception {
        // Built with Robolectric directly, so the services it asked to start can be read from the
        // application shadow below.
        ActivityController<Audio472455> controller = Robolectric.buildActivity(Audio472455.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Intent load = null;
        // Drains the started-service queue, keeping the last intent aimed at a class whose name
        // ends in _PlaylistManager.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().endsWith("_PlaylistManager")) {
                load = intent;
            }
        }
        assertNotNull(load);
        // the manager is working on the load when the user leaves
        app.getSharedPreferences("com.nordeto.tygamusicofalbum.Audio472455.PlaylistManager", 0)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        // Destroying the screen must send the manager its CANCEL action, built from the manager's
        // action prefix.
        controller.destroy();
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(Audio472455_PlaylistManager.getActionPrefix() + "action.CANCEL", cancel.getAction());
    }

    @Test
    public void tapDownloadsThenPlaysFromTheCacheAndGoesOnToTheNextTrack() throws Exception {
        // Port 0 picks a free port. Every path answers 200 with the body "audio of <path>", so the
        // cached file can be matched to its URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("audio of " + exchange.getRequestURI()).getBytes();
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            ActivityController<Audio472452> controller = start(Audio472452.class);
            Playlist playlist = Audio472452_PlaylistManager.getCurrentPlaylist();
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/472452/";
            // The tracks are pointed at this server, so both the download URL and the later
            // playback URL are known.
            playlist.tracks.get(0).file = base + "472452-1.mp3";
            playlist.tracks.get(1).file = base + "472452-2.mp3";

            // The first tap on an uncached track only queues a download, so nothing is played yet.
            tracks(controller.get()).performItemClick(null, 0, 0);
            runStartedServices();
            assertTrue(played.isEmpty());
            // the download's end brings the screen back to play the track
            Intent autoplay = shadowOf(app).getNextStartedActivity();
            assertEquals(0, autoplay.getIntExtra(AlbumActivity.EXTRA_TRACK, -1));
            // Delivering the autoplay intent as a new intent makes the screen play track 0, this
            // time from its cached path.
            controller.newIntent(autoplay);
            runStartedServices();
            String path = playlist.tracks.get(0).path;
            assertEquals("audio of /472452/472452-1.mp3", new String(java.nio.file.Files.readAllBytes(new File(path).toPath())));
            assertEquals(path, played.get(0).getStringExtra(AudioService.EXTRA_FROM_URI));

            // now cached: a tap plays at once
            tracks(controller.get()).performItemClick(null, 0, 0);
            runStartedServices();
            assertEquals(2, played.size());
            assertEquals(path, played.get(1).getStringExtra(AudioService.EXTRA_FROM_URI));

            // Each MediaPlayer created from here on is recorded, and both sources get 100 ms of
            // media with no preparation delay.
            List<ShadowMediaPlayer> players = new ArrayList<>();
            ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(100, 0));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "472452-2.mp3"), new ShadowMediaPlayer.MediaInfo(100, 0));
            Robolectric.buildService(AudioService.class, played.get(1)).create().startCommand(0, 1);
            // Idling for 300 ms lets the 100 ms first track finish, so the service moves on and
            // creates a second player for the second track's URL, which was never cached.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertEquals(2, players.size());
            assertEquals(DataSource.toDataSource(base + "472452-2.mp3"), players.get(1).getDataSource());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void volumeBarShowsAndSetsTheMusicVolume() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(AudioManager.class);
        // Volume 4 is set first, so the bar's starting position can be checked against it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        Activity activity = start(Audio472459.class).get();
        SeekBar bar = activity.findViewById(R.id.volume);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
        assertEquals(4, bar.getProgress());

        bar.setProgress(2);
        // The listener is called by hand with fromUser true, as a user drag would report, and must
        // write 2 back to the music stream.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2, true);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void artworkKeepsItsImagesAspectRatio() throws Exception {
        Activity activity = start(Audio472457.class).get();
        shadowOf(Looper.getMainLooper()).idle();
        AspectRatioImageView artwork = activity.findViewById(R.id.artwork);
        // measured again once the album's own height is known
        artwork.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        int width = artwork.getMeasuredWidth();
        int height = artwork.getMeasuredHeight();
        // the placeholder is 64 x 48
        assertTrue(width + "x" + height, height > 48 && Math.abs(width * 3 - height * 4) <= 4);
        // The height is capped at 0.4 of the album view's measured height, with one pixel allowed
        // for rounding.
        assertTrue(height <= activity.findViewById(R.id.album).getMeasuredHeight() * 0.4 + 1);

        // a ratio parent that is not an ancestor leaves the size uncapped
        AspectRatioImageView loose = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.matchRatio, "width|height").addAttribute(R.attr.ratioParent, "@id/tracks")
                .addAttribute(R.attr.heightRatio, "0.4").build());
        loose.setImageResource(R.drawable.artwork_472457);
        ((ViewGroup) activity.findViewById(R.id.album)).addView(loose, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Without a cap from an ancestor, the same image grows wider than the capped artwork.
        assertTrue(loose.getMeasuredWidth() > width);
    }

    /**
     * ProgressDialog is a subclass of AlertDialog, so it is excluded to tell the finished info
     * dialog apart from the progress one.
     */
    private static boolean trackInfoDialogShown() {
        return ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    /**
     * Long-presses row 0 by calling the listener directly, and checks that a progress dialog
     * appears while the tags are read.
     */
    private Activity longPressFirstTrack(Class<? extends Activity> screen) throws Exception {
        Activity activity = start(screen).get();
        ListView list = tracks(activity);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        return activity;
    }

    @Test
    public void trackInfoShowsTheAlbumFromTheTags() throws Exception {
        String url = "http://localhost:8765/471013/471013-1.mp3";
        // Tags are registered for the first track's URL, so the retriever returns them; year and
        // genre stay unset.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tagged album");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged artist");
        Audio471013 activity = (Audio471013) longPressFirstTrack(Audio471013.class);
        waitFor(AlbumScreensTest::trackInfoDialogShown);
        assertTrue(activity.trackInfoReady);
        // The message puts the title, the two tags, the album's description and a final per-track
        // line each on its own line.
        assertEquals("Track 1\nTagged album\nTagged artist\nSongs of the first album\nTrack 1 of Album 471013",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void trackInfoWithoutAlbumTagsShowsTheTrackOnly() throws Exception {
        Audio472461 activity = (Audio472461) longPressFirstTrack(Audio472461.class);
        waitFor(AlbumScreensTest::trackInfoDialogShown);
        assertTrue(activity.showingTrackInfo);
        // With no tags registered, trackAlbum stays blank and the message keeps only the title and
        // the final line.
        assertEquals("", activity.trackAlbum);
        assertEquals("Track 1\nTrack 1 of Album 472461",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void unreadableTrackClosesTheProgressAndSaysSo() throws Exception {
        // The retriever throws IllegalArgumentException for this URL, which TrackInfoLoader
        // catches and reports with code -1.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8765/472457/472457-1.mp3"),
                new IllegalArgumentException("unreadable"));
        Audio472457 activity = (Audio472457) longPressFirstTrack(Audio472457.class);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The exception's message reaches the screen's trackInfoError, no dialog with id 3
        // remains, and no info title was set.
        assertEquals("unreadable", activity.trackInfoError);
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(activity.infoTitle);
    }

    @After
    public void tearDown() {
        // Stops later tests' players from being added to a finished test's list.
        ShadowMediaPlayer.setCreateListener(null);
        // the broadcast manager outlives the test: its receivers go with the service
        cache.destroy();
    }
}
