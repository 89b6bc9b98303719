/*
 * IntentService that downloads one URL to a path per intent and reports each stage as a local
 * broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Data goes into a .part
 * file beside the target, which takes the target's place only after the whole body has arrived. A
 * CANCEL is handled twice: onStartCommand marks its url at once so a running copy loop can stop,
 * and onHandleIntent clears the mark when the queue reaches it.
 */
package com.nordeto.tygamusicofalbum;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {

    /** Urls with a pending CANCEL. Written on the main thread, read by the worker thread. */
    private final Set<String> cancelledUrls = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /** Minimum time between PROGRESS broadcasts. */
    private static final long PROGRESS_INTERVAL_MS = 250;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.nordeto.tygamusicofalbum.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            final String url = intent.getStringExtra("com.nordeto.tygamusicofalbum.extra.FROM_URI");
            if (url != null) {
                // Marking here is what lets a CANCEL reach a download already running, since the
                // worker thread stays busy in that download's loop until it ends.
                cancelledUrls.add(url);
            }
        }
        // Every intent still goes through the queue, so the service stops only after the last one.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String url = intent.getStringExtra("com.nordeto.tygamusicofalbum.extra.FROM_URI");
        if ("com.nordeto.tygamusicofalbum.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Downloads queued before this CANCEL are done by now, so the mark is no longer needed.
            if (url != null) {
                cancelledUrls.remove(url);
            }
            return;
        }
        final String path = intent.getStringExtra("com.nordeto.tygamusicofalbum.extra.TO_PATH");
        // Both url and path must be non-empty; otherwise ERROR is sent before any network access.
        if (url == null || url.length() <= 0 || path == null || path.length() <= 0) {
            broadcastError(intent, "Missing url or path");
            return;
        }
        // Without OVERWRITE an existing file counts as done: DOWNLOADED is sent at once, with the
        // autoplay extras, and nothing is fetched.
        if (!intent.getBooleanExtra("com.nordeto.tygamusicofalbum.extra.OVERWRITE", false) && new File(path).exists()) {
            broadcast("com.nordeto.tygamusicofalbum.FileDownloader.broadcast.DOWNLOADED", intent);
            return;
        }
        broadcast("com.nordeto.tygamusicofalbum.FileDownloader.broadcast.DOWNLOADING", intent);

        // For example, /x/song.mp3 downloads into /x/song.mp3.part, and a part file left from an
        // earlier attempt is overwritten.
        final File partFile = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            final String accept = intent.getStringExtra("com.nordeto.tygamusicofalbum.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; any status outside 200 to 299, such as 304 or
            // 404, is reported as ERROR before the part file is created.
            final int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.nordeto.tygamusicofalbum.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // Only the media type before any parameters is compared, ignoring case, so
                // text/html; charset=utf-8 is checked as text/html.
                final String mimeType = contentType.split(";")[0].trim();
                for (String type : unacceptable) {
                    if (mimeType.equalsIgnoreCase(type)) {
                        broadcastError(intent, "Unacceptable content type " + mimeType);
                        return;
                    }
                }
            }

            // This is -1 when the server gives no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            final long total = connection.getContentLength();
            long progress = 0;
            long lastProgressTime = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // A cancel is seen only after a read returns, so a stalled connection delays
                    // it, and the chunk just read is not written.
                    if (cancelledUrls.contains(url)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    progress += n;
                    final long now = System.currentTimeMillis();
                    // lastProgressTime starts at 0, so the first chunk always reports. With chunks
                    // at 0, 100, 260 and 400 ms, PROGRESS goes out at 0 and 260 only, each time
                    // carrying the byte total so far.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                        lastProgressTime = now;
                        Intent progressIntent = newBroadcast("com.nordeto.tygamusicofalbum.FileDownloader.broadcast.PROGRESS", intent);
                        progressIntent.putExtra("com.nordeto.tygamusicofalbum.extra.PROGRESS_BYTES", progress);
                        progressIntent.putExtra("com.nordeto.tygamusicofalbum.extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);
                    }
                }
            } finally {
                // Both streams are closed before the rename below, so the part file holds every
                // byte written.
                out.close();
                in.close();
            }
            if (cancelled) {
                // Only the partial data is discarded; any existing target file is left as it was.
                partFile.delete();
                broadcast("com.nordeto.tygamusicofalbum.FileDownloader.broadcast.CANCELLED", intent);
                return;
            }
            final File file = new File(path);
            // The old file is deleted before the rename, so a failed rename leaves neither file at
            // path.
            file.delete();
            if (!partFile.renameTo(file)) {
                partFile.delete();
                broadcastError(intent, "Unable to rename " + partFile.getPath());
                return;
            }
            broadcast("com.nordeto.tygamusicofalbum.FileDownloader.broadcast.DOWNLOADED", intent);
        } catch (IOException e) {
            // Any I/O failure, including a connection dropped mid-copy, removes the part file and
            // sends ERROR with the exception text.
            partFile.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                // disconnect runs on every exit, including the early returns for a bad status or
                // content type.
                connection.disconnect();
            }
        }
    }

    /** A broadcast carrying FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME of the request. */
    private static Intent newBroadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.tygamusicofalbum.extra.FROM_URI", request.getStringExtra("com.nordeto.tygamusicofalbum.extra.FROM_URI"));
        intent.putExtra("com.nordeto.tygamusicofalbum.extra.TO_PATH", request.getStringExtra("com.nordeto.tygamusicofalbum.extra.TO_PATH"));
        intent.putExtra("com.nordeto.tygamusicofalbum.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.nordeto.tygamusicofalbum.extra.AUDIO_CACHE_FILENAME"));
        // Only DOWNLOADED carries the AUTOPLAY and AUTOPLAY_INTENT extras on, and AUTOPLAY
        // defaults to false.
        if ("com.nordeto.tygamusicofalbum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            intent.putExtra("com.nordeto.tygamusicofalbum.extra.AUTOPLAY", request.getBooleanExtra("com.nordeto.tygamusicofalbum.extra.AUTOPLAY", false));
            intent.putExtra("com.nordeto.tygamusicofalbum.extra.AUTOPLAY_INTENT", (PendingIntent) request.getParcelableExtra("com.nordeto.tygamusicofalbum.extra.AUTOPLAY_INTENT"));
        }
        return intent;
    }

    private void broadcast(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(newBroadcast(action, request));
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = newBroadcast("com.nordeto.tygamusicofalbum.FileDownloader.broadcast.ERROR", request);
        // The message is a fixed text, an HTTP line such as HTTP 404 Not Found, or the exception's
        // toString.
        intent.putExtra("com.nordeto.tygamusicofalbum.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
