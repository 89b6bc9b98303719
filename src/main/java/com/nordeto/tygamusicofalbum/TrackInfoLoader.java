/*
 * Each start runs one read on a new thread, so every callback arrives off the main thread, and a
 * listener that touches views has to hand its work to the main thread. A successful read passes
 * four tags to onTrackInfo. A RuntimeException while opening or reading gives onError with code
 * -1, then onTrackInfo(null).
 */
package com.nordeto.tygamusicofalbum;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's tags on a worker thread: from the cached file when there is one, else from
 * the track's URL.
 */
public class TrackInfoLoader {

    public interface TrackInfoListener {
        /** Called on the worker thread; info is null when the track could not be read. */
        void onTrackInfo(TrackInfo info);

        void onError(String message, int code);
    }

    private final AudioItem item;
    private final TrackInfoListener listener;

    public TrackInfoLoader(AudioItem item, TrackInfoListener listener) {
        this.item = item;
        this.listener = listener;
    }

    /**
     * Each call starts another thread, so two calls run two reads at the same time.
     */
    public void start() {
        new Thread(this::load, "TrackInfoLoader").start();
    }

    private void load() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The cached copy is used only when path is set and names an existing regular file;
            // otherwise the URL is opened.
            if (item.path != null && new File(item.path).isFile()) {
                retriever.setDataSource(item.path);
            } else {
                // The empty map sends the URL request without extra headers.
                retriever.setDataSource(item.file, new HashMap<String, String>());
            }
            listener.onTrackInfo(new TrackInfo(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)));
        } catch (RuntimeException e) {
            // the source can't be read
            listener.onError(String.valueOf(e.getMessage()), -1);
            listener.onTrackInfo(null);
        } finally {
            try {
                // Runs after both success and failure, so the retriever's native resources are
                // freed in either case.
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }
}
