/*
 * Exercises AudioCacheService and the IntentServices it starts, FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater, against a local HTTP server. The service is driven
 * either by start commands or through its bound AudioCacheApi. The helpers it starts are popped
 * from the application's started-service queue with nextStarted, then run either as real services
 * or synchronously with handle. Every cache broadcast is recorded through LocalBroadcastManager,
 * and last and statuses read outcomes from that record. One latch lets a test hold a download
 * halfway and release it later.
 */
package com.nordeto.tygamusicofalbum;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.nordeto.tygamusicofalbum.CacheItem.Status;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * P is the package prefix, and X and B add the extra and broadcast namespaces, so X + "FILE"
     * names an extra and B + "DELETED" names an action.
     */
    private static final String P = "com.nordeto.tygamusicofalbum.";
    private static final String X = P + "extra.";
    private static final String B = P + "AudioCache.broadcast.";
    /**
     * The full body is 49152 bytes, and 16384 of them are sent before a gated reply pauses, so a
     * paused download reports at most 16384 of 49152.
     */
    private static final byte[] AUDIO = new byte[48 * 1024];
    private static final int HALF = 16 * 1024;

    static {
        // Fills the body with a pattern that changes from byte to byte, so a shifted or partial
        // copy fails the array comparison.
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) (i * 31);
    }

    /**
     * Holds gated replies after their first half until a test or tearDown counts it down.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application app;
    private HttpServer server;
    private ExecutorService executor;
    private String base;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Registering null for each name a test uses makes every test start without a map carried
        // over from an earlier one.
        for (String name : asList("a.cache", "b.cache", "other.cache", "missing.cache")) {
            AudioCacheService.registerCache(name, null);
        }
        // The server's own thread pool lets a gated reply wait without blocking other requests,
        // and shutdownNow in tearDown interrupts any reply still waiting.
        executor = Executors.newCachedThreadPool();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/audio/", ex -> reply(ex, "audio/mpeg", AUDIO, false));
        server.createContext("/gated/", ex -> reply(ex, "audio/mpeg", AUDIO, true));
        server.createContext("/page.html", ex -> reply(ex, "text/html; charset=utf-8",
                "<html><body>Sign in</body></html>".getBytes("UTF-8"), false));
        server.setExecutor(executor);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String a : asList("STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED")) {
            filter.addAction(B + a);
        }
        // Intents carrying CATEGORY_DEFAULT match only a filter that lists that category, so it is
        // added here along with every cache action.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Releases any reply still held, so the server can stop.
        gate.countDown();
        // the broadcast manager is static: a live service would hear the next test
        for (ServiceController<?> c : controllers) c.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
        executor.shutdownNow();
    }

    /** A gated reply sends HALF of the body, then waits for the test to open the gate. */
    private void reply(HttpExchange ex, String type, byte[] body, boolean gated) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The full length is declared up front, so the downloader knows the total of 49152 bytes
        // even while only half has arrived.
        ex.sendResponseHeaders(200, body.length);
        final int first = gated ? HALF : body.length;
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body, 0, first);
            out.flush();
            if (gated) gate.await(10, TimeUnit.SECONDS);
            out.write(body, first, body.length - first);
        } catch (InterruptedException e) {
            // Restores the interrupt flag after shutdownNow cuts the wait short; the rest of the
            // body is then never sent.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Controllers kept here are destroyed in tearDown.
     */
    private <T extends ServiceController<?>> T track(T controller) {
        controllers.add(controller);
        return controller;
    }

    private ServiceController<AudioCacheService> newService() {
        return track(Robolectric.buildService(AudioCacheService.class).create());
    }

    @SuppressWarnings("unchecked")
    private static AudioCacheApi bind(ServiceController<AudioCacheService> c) {
        return ((ServiceBinder<AudioCacheApi>) c.get().onBind(new Intent())).getService();
    }

    private static Intent action(String name) {
        return new Intent(P + "AudioCache.action." + name);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper every 5 ms until the condition holds, and fails after ten seconds.
     */
    private static void waitUntil(String what, BooleanSupplier done) throws InterruptedException {
        final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.nanoTime() > end) fail("timed out waiting for " + what);
            Thread.sleep(5);
        }
    }

    /**
     * Removes the next queued service start and checks that it targets cls; assertNothingStarted
     * only peeks, so it consumes nothing.
     */
    private Intent nextStarted(Class<?> cls) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("expected a start of " + cls.getSimpleName(), intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void assertNothingStarted() {
        assertNull(shadowOf(app).peekNextStartedService());
    }

    /** Runs one queued intent through the service the way its worker thread would. */
    private static void handle(Class<? extends IntentService> cls, Intent intent) {
        // handleIntent runs the queued work on the test thread, and the idle afterwards delivers
        // anything that work posted.
        Robolectric.buildIntentService(cls, intent).create().handleIntent().destroy();
        idle();
    }

    private static String extra(Intent intent, String name) {
        return intent.getStringExtra(X + name);
    }

    /**
     * Takes the newest broadcast of an action and returns one extra from it.
     */
    private String last(String action, String extra) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if ((B + action).equals(broadcasts.get(i).getAction())) return extra(broadcasts.get(i), extra);
        }
        throw new AssertionError("no " + action + " broadcast");
    }

    /**
     * Lists the status names in the order they were broadcast for one URL, matched through the
     * FILE extra.
     */
    private List<String> statuses(String url) {
        List<String> result = new ArrayList<>();
        for (Intent i : broadcasts) {
            if ((B + "STATUS_CHANGE").equals(i.getAction()) && url.equals(extra(i, "FILE"))) {
                result.add(extra(i, "STATUS"));
            }
        }
        return result;
    }

    /** Writes the audio bytes where the cache keeps url, as a finished download would. */
    private static File writeDownloaded(String url) throws IOException {
        // buildPath gives the place where the cache stores a URL, so writing there fakes a
        // finished download.
        File file = new File(new AudioCacheMap(null).buildPath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        return file;
    }

    /**
     * Builds a map entry in the state a finished download leaves: path set, flag true and status
     * DOWNLOADED.
     */
    private static AudioCacheMap downloadedMap(String url, String path) {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(url, path);
        map.setFlag(url, true);
        map.setStatus(url, Status.DOWNLOADED);
        return map;
    }

    @Test
    public void downloadActionShowsProgressWritesFileAndAutoplays() throws Exception {
        final String url = base + "/gated/song.mp3";
        final String path = new AudioCacheMap(null).buildPath(url);
        // The autoplay target is an immutable activity PendingIntent with action test.PLAY, which
        // is checked later as the next started activity.
        PendingIntent play = PendingIntent.getActivity(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        Intent command = action("DOWNLOAD").putExtra(X + "FROM_URI", url)
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play);
        final AudioCacheService service =
                track(Robolectric.buildService(AudioCacheService.class, command).create().startCommand(0, 1)).get();

        // The start command only queues the URL, and a second request for it returns true without
        // starting a second downloader.
        assertEquals(Status.QUEUED, service.getItem(url).status);
        assertTrue("a pending url answers at once", service.downloadFile(url));
        Intent request = nextStarted(FileDownloader.class);
        assertNothingStarted();

        // The downloader is started as a real service and then polled while the server holds its
        // reply.
        track(Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1));
        final NotificationManager nm = app.getSystemService(NotificationManager.class);
        waitUntil("progress in the notification", () -> {
            Notification n = shadowOf(nm).getNotification(R.id.audio_download_notification);
            return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        Notification shown = shadowOf(nm).getNotification(R.id.audio_download_notification);
        // The progress max is the declared 49152 bytes, and progress cannot pass 16384 while the
        // gate is shut. The text is the URL's last path segment.
        assertEquals(AUDIO.length, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shown.extras.getInt(Notification.EXTRA_PROGRESS) <= HALF);
        assertEquals("song.mp3", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(Status.DOWNLOADING, service.getItem(url).status);

        // Opening the gate sends the rest of the body. The download must then finish with the full
        // bytes, no .part file left, the three statuses in order and the autoplay activity
        // started.
        gate.countDown();
        waitUntil("DOWNLOADED", () -> service.isDownloaded(url));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertFalse(new File(path + ".part").exists());
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        assertEquals(path, last("DOWNLOADED", "TO_PATH"));
        Intent played = shadowOf(app).getNextStartedActivity();
        assertNotNull("autoplay intent not sent", played);
        assertEquals("test.PLAY", played.getAction());
        assertNull("foreground notification removed", shadowOf(nm).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void downloadedItemAnswersAlreadyInCacheWhileItsFileExists() throws Exception {
        String url = base + "/audio/song.mp3";
        // A finished download is already on disk and registered under a.cache, so no loader starts
        // when that file becomes current.
        File file = writeDownloaded(url);
        AudioCacheService.registerCache("a.cache", downloadedMap(url, file.getPath()));
        ServiceController<AudioCacheService> c = newService();
        AudioCacheApi api = bind(c);
        api.setCurrentFile("a.cache");

        assertTrue(api.downloadFile(url));
        idle();
        assertEquals(file.getPath(), last("ALREADY_IN_CACHE", "TO_PATH"));
        assertEquals(Status.READY, api.getItem(url).status);
        // no download starts, and the request ends as a finished one: saved and out of foreground
        nextStarted(AudioCacheSaver.class);
        assertNothingStarted();
        assertTrue(shadowOf(c.get()).isForegroundStopped());

        // a flagged item whose file is gone is downloaded again
        assertTrue(file.delete());
        assertTrue(api.downloadFile(url));
        // The downloader is told which cache file the item belongs to.
        assertEquals("a.cache", extra(nextStarted(FileDownloader.class), "AUDIO_CACHE_FILENAME"));
        assertEquals(Status.QUEUED, api.getItem(url).status);
    }

    @Test
    public void downloaderErrorsEndAsErrorWithTheirMessage() {
        ServiceController<AudioCacheService> c = newService();
        AudioCacheApi api = bind(c);
        // /page.html replies with text/html, and /missing.mp3 matches no server context, so the
        // server answers it with 404.
        String html = base + "/page.html";
        String missing = base + "/missing.mp3";
        assertTrue(api.downloadFile(html));
        Intent first = nextStarted(FileDownloader.class);
        assertTrue(api.downloadFile(missing));
        Intent second = nextStarted(FileDownloader.class);

        // The charset parameter is dropped from the error message, and the service stays in the
        // foreground while the second download is still pending.
        handle(FileDownloader.class, first);
        assertEquals(Status.ERROR, api.getItem(html).status);
        assertEquals("Unacceptable content type text/html", last("ERROR", "FILE"));
        assertFalse("another download still runs", shadowOf(c.get()).isForegroundStopped());

        // Once the last pending download fails, the foreground is stopped.
        handle(FileDownloader.class, second);
        assertEquals(Status.ERROR, api.getItem(missing).status);
        assertEquals("HTTP 404 Not Found", last("ERROR", "FILE"));
        assertEquals(asList("QUEUED", "DOWNLOADING", "ERROR"), statuses(html));
        assertTrue(shadowOf(c.get()).isForegroundStopped());
    }

    @Test
    public void cancelDownloadEndsCancelledAndRemovesPartFile() throws Exception {
        ServiceController<AudioCacheService> c = newService();
        final AudioCacheApi api = bind(c);
        final String url = base + "/gated/slow.mp3";
        assertTrue(api.downloadFile(url));
        ServiceController<FileDownloader> downloader = track(
                Robolectric.buildService(FileDownloader.class, nextStarted(FileDownloader.class)).create().startCommand(0, 1));
        final File part = new File(api.getItemPath(url) + ".part");
        // Waiting for the .part file shows that the downloader is mid-stream, held at 16384 bytes.
        waitUntil("download under way", () -> part.exists() && api.getItem(url).status == Status.DOWNLOADING);

        // cancelDownload queues another FileDownloader start, which is delivered to the running
        // downloader as start id 2. The gate then opens, so the blocked read returns and the
        // cancel is seen.
        api.cancelDownload(url);
        downloader.withIntent(nextStarted(FileDownloader.class)).startCommand(0, 2);
        gate.countDown();
        waitUntil("CANCELLED", () -> api.getItem(url).status == Status.CANCELLED);

        assertFalse(part.exists());
        assertFalse(new File(api.getItemPath(url)).exists());
        assertEquals(asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(url));
        assertTrue(shadowOf(c.get()).isForegroundStopped());
        // A second cancel for an item that is already cancelled queues nothing.
        api.cancelDownload(url);
        assertNothingStarted();
    }

    @Test
    public void deleteActionRemovesFileAndResetsItem() throws Exception {
        final String url = base + "/audio/song.mp3";
        String gone = base + "/audio/gone.mp3";
        String plain = base + "/audio/plain.mp3";
        final File file = writeDownloaded(url);
        AudioCacheMap map = downloadedMap(url, file.getPath());
        // gone is flagged with a path that has no file behind it, and plain is only READY and
        // never flagged.
        map.setPath(gone, file.getParent() + "/gone.mp3");
        map.setFlag(gone, true);
        map.setStatus(plain, Status.READY);
        AudioCacheService.registerCache("a.cache", map);
        ServiceController<AudioCacheService> c = newService();
        final AudioCacheService service = c.get();
        service.setCurrentFile("a.cache");

        // Deletion finishes later in a task, so the test waits for the flag to clear. The map's
        // earlier DOWNLOADED was set directly on the map, so READY is the only status broadcast.
        c.withIntent(action("DELETE").putExtra(X + "FROM_URI", url)).startCommand(0, 1);
        waitUntil("delete task result", () -> !service.isDownloaded(url));
        assertFalse(file.exists());
        assertEquals(file.getPath(), last("DELETED", "TO_PATH"));
        assertEquals(asList("READY"), statuses(url));

        // deleteItem returns true when it handled a flagged item and false when there was nothing
        // to delete.
        assertTrue("a missing file resets the item at once", service.deleteItem(gone));
        assertFalse(service.isDownloaded(gone));
        assertFalse("nothing to delete", service.deleteItem(plain));

        // the service goes away before the delete task ends
        writeDownloaded(url);
        service.setItemFlag(url, true);
        assertTrue(service.deleteItem(url));
        // Removed from the list so that tearDown does not destroy it twice. The pending task must
        // still delete the file and send the second DELETED.
        controllers.remove(c);
        c.destroy();
        waitUntil("DELETED after destroy", () -> broadcasts.stream().filter(i -> (B + "DELETED").equals(i.getAction())).count() == 2);
        assertFalse(file.exists());
    }

    @Test
    public void boundApiKeepsItemStateAndBroadcastsEveryStatusChange() {
        AudioCacheApi api = bind(newService());
        String url = base + "/audio/x.mp3";
        // Reading an unknown URL returns a placeholder item and path without adding the URL.
        assertEquals("", api.getItem(url).url);
        assertEquals("", api.getItemPath(url));
        assertFalse("reading adds nothing", api.hasItem(url));

        api.setItemStatus(url, Status.QUEUED);
        api.setProgress(url, 40);
        api.setItemFlag(url, true);
        api.setItemStatus(url, Status.DOWNLOADED);
        idle();
        CacheItem item = api.getItem(url);
        assertTrue(api.hasItem(url));
        assertEquals(40, item.progress);
        assertTrue(api.isDownloaded(url));
        assertEquals(Status.DOWNLOADED, item.status);
        // Progress and flag changes send no status broadcast, so only the two setItemStatus calls
        // appear.
        assertEquals(asList("QUEUED", "DOWNLOADED"), statuses(url));
    }

    @Test
    public void saveAndLoadCacheActionsRoundTripNamedFile() throws Exception {
        String url = base + "/audio/song.mp3";
        String unsaved = base + "/audio/new.mp3";
        ServiceController<AudioCacheService> c = newService();
        AudioCacheService service = c.get();
        service.setCurrentFile("a.cache");
        // Making a.cache current with no registered map starts a loader, and because the file does
        // not exist, the load ends in an ERROR broadcast.
        handle(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class));
        assertEquals("a missing file is an error", "", last("ERROR", "FILE"));

        service.setItemStatus(url, Status.DOWNLOADED);
        service.setItemFlag(url, true);
        service.setProgress(url, 100);
        c.withIntent(action("SAVE_CACHE").putExtra(X + "FILENAME", "a.cache")).startCommand(0, 1);
        handle(AudioCacheSaver.class, nextStarted(AudioCacheSaver.class));
        assertEquals("a.cache", last("SAVED", "FILENAME"));
        // Nothing has changed since the save, so ONLY_IF_CHANGED starts no saver.
        c.withIntent(action("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true)).startCommand(0, 2);
        assertNothingStarted();

        // These changes after the save show the load's merge rule: saved entries replace the
        // in-memory ones, while entries absent from the file stay.
        service.setItemFlag(url, false);
        service.setItemStatus(unsaved, Status.READY);
        c.withIntent(action("LOAD_CACHE").putExtra(X + "FILENAME", "a.cache")).startCommand(0, 3);
        handle(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class));
        assertEquals("a.cache", last("LOADED", "FILENAME"));
        assertTrue("the saved item wins", service.isDownloaded(url));
        assertEquals(100, service.getItem(url).progress);
        assertEquals(Status.DOWNLOADED, service.getItem(url).status);
        assertTrue("unsaved items are merged in", service.hasItem(unsaved));

        // a load of a file that is not current registers its map; a later load runs again
        downloadedMap(unsaved, "/music/new.mp3").write(app, "b.cache");
        c.withIntent(action("LOAD_CACHE").putExtra(X + "FILENAME", "b.cache")).startCommand(0, 4);
        handle(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class));
        assertTrue(AudioCacheService.getCache("b.cache").isDownloaded(unsaved));
        c.withIntent(action("LOAD_CACHE").putExtra(X + "FILENAME", "b.cache")).startCommand(0, 5);
        assertEquals("b.cache", extra(nextStarted(AudioCacheLoader.class), "FILENAME"));
    }

    @Test
    public void setCurrentFileMergesUnnamedMapThenSavesOldMapAndSwitches() throws Exception {
        String one = base + "/audio/one.mp3";
        String two = base + "/audio/two.mp3";
        AudioCacheApi api = bind(newService());
        // The first URL goes into the service's map before that map has a file name.
        api.setItemStatus(one, Status.READY);
        AudioCacheService.registerCache("a.cache", downloadedMap(two, "/music/two.mp3"));

        api.setCurrentFile("a.cache");
        assertTrue(api.hasItem(one));
        assertTrue(api.isDownloaded(two));
        api.setCurrentFile("a.cache");
        assertNothingStarted();

        // Switching files queues a save of the old map and a load of the new file, and empties the
        // current map until that load runs.
        api.setCurrentFile("b.cache");
        Intent save = nextStarted(AudioCacheSaver.class);
        assertEquals("b.cache", extra(nextStarted(AudioCacheLoader.class), "FILENAME"));
        assertFalse(api.hasItem(one));
        assertFalse(api.hasItem(two));
        // The saved a.cache holds both the unnamed map's item and the registered map's path, so
        // the merge reached disk.
        handle(AudioCacheSaver.class, save);
        AudioCacheMap saved = AudioCacheMap.read(app, "a.cache");
        assertTrue(saved.contains(one));
        assertEquals("/music/two.mp3", saved.getPath(two));

        // an unnamed map's items go on into a file that has no map yet
        AudioCacheApi fresh = bind(newService());
        fresh.setItemStatus(one, Status.READY);
        fresh.setCurrentFile("other.cache");
        assertTrue(fresh.hasItem(one));
    }

    @Test
    public void preloadFileMergesOtherFileThenDeletesAndMarksIt() throws Exception {
        String one = base + "/audio/one.mp3";
        String two = base + "/audio/two.mp3";
        downloadedMap(two, "/music/two.mp3").write(app, "other.cache");
        AudioCacheMap current = new AudioCacheMap(null);
        current.setStatus(one, Status.READY);
        AudioCacheService.registerCache("a.cache", current);
        AudioCacheApi api = bind(newService());
        api.setCurrentFile("a.cache");
        api.preloadFile("a.cache");
        assertNothingStarted();

        // Preloading another file merges its items into the current map and unregisters that
        // file's map. It also deletes the file later and records it under notfound_<name> in the
        // AudioCacheService preferences.
        api.preloadFile("other.cache");
        handle(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class));
        assertEquals("other.cache", last("LOADED", "FILENAME"));
        assertTrue(api.hasItem(one));
        assertEquals("/music/two.mp3", api.getItemPath(two));
        assertTrue(AudioCacheService.getCache("a.cache").isDownloaded(two));
        assertNull(AudioCacheService.getCache("other.cache"));
        final File other = app.getFileStreamPath("other.cache");
        waitUntil("merged file deleted", () -> !other.exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_other.cache", false));
        // The notfound mark stops further preloads of that name, and a file that never existed is
        // tried only once.
        api.preloadFile("other.cache");
        assertNothingStarted();

        api.preloadFile("missing.cache");
        handle(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class));
        api.preloadFile("missing.cache");
        assertNothingStarted();
    }

    @Test
    public void downloadForCacheFileNoLongerCurrentIsRecordedByUpdater() throws Exception {
        String url = base + "/audio/song.mp3";
        String path = new AudioCacheMap(null).buildPath(url);
        ServiceController<AudioCacheService> c = newService();
        AudioCacheApi api = bind(c);
        // b.cache gets an empty registered map, so switching to it queues a saver but no loader.
        AudioCacheService.registerCache("b.cache", new AudioCacheMap(null));
        api.setCurrentFile("a.cache");
        handle(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class));
        assertTrue(api.downloadFile(url));
        Intent request = nextStarted(FileDownloader.class);

        // The switch happens while the download is still only queued, so the download finishes for
        // a file that is no longer current.
        api.setCurrentFile("b.cache");
        handle(AudioCacheSaver.class, nextStarted(AudioCacheSaver.class));
        handle(FileDownloader.class, request);
        // AudioCacheUpdater writes the result into a.cache on disk, while the b.cache map in
        // memory stays without the URL.
        handle(AudioCacheUpdater.class, nextStarted(AudioCacheUpdater.class));
        AudioCacheMap recorded = AudioCacheMap.read(app, "a.cache");
        assertTrue(recorded.isDownloaded(url));
        assertEquals(path, recorded.getPath(url));
        assertEquals(Status.DOWNLOADED, recorded.getStatus(url));
        assertEquals(path, last("DOWNLOADED", "TO_PATH"));
        assertFalse("the current map is left alone", api.hasItem(url));
        assertTrue(shadowOf(c.get()).isForegroundStopped());
    }
}
