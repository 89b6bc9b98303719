/*
 * Concurrent map from track URL to CacheItem, saved to and read from a private file in the app's
 * files dir. Lookups never return null: an unknown URL yields a fresh empty item, and every setter
 * goes through obtain, which creates the entry on first use. read and write share FILE_LOCK and
 * one record layout: a count, then, per item, url, path, status name, progress and the downloaded
 * flag.
 */
package com.nordeto.tygamusicofalbum;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheMap {

    public interface MapListener {
        void onFileDeleted(String url, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Serializes reads and writes of map files, which the loader, saver and updater do on their own threads. */
    private static final Object FILE_LOCK = new Object();

    public MapListener mapListener;
    /**
     * setStatus reads this once into a local, so a change to null between the check and the call
     * cannot cause a NullPointerException.
     */
    public AudioCacheApi.StatusListener statusListener;

    /**
     * The values are the CacheItem objects themselves, so callers of getItem share them and can
     * change them.
     */
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    public boolean contains(String url) {
        return url != null && items.containsKey(url);
    }

    /** The stored item itself, or CacheItem.empty() when url is unknown. */
    public CacheItem getItem(String url) {
        CacheItem item = (url != null) ? items.get(url) : null;
        // The empty item is new on every call, so changes made to it never reach the map.
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String url) {
        return getItem(url).status;
    }

    /** Creates the item when missing. The statusListener is called on every call. */
    public void setStatus(String url, CacheItem.Status status) {
        obtain(url).status = status;
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    public void setFlag(String url, boolean downloaded) {
        obtain(url).downloaded = downloaded;
    }

    public boolean isDownloaded(String url) {
        return getItem(url).downloaded;
    }

    public String getPath(String url) {
        String path = getItem(url).path;
        return (path != null) ? path : "";
    }

    public void setPath(String url, String path) {
        obtain(url).path = path;
    }

    public void setProgress(String url, int percent) {
        obtain(url).progress = percent;
    }

    /** Adds the items of other whose urls this map lacks. */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            // putIfAbsent keeps this map's item when both maps hold a URL. The items added are the
            // same objects as in other, not copies.
            items.putIfAbsent(entry.getKey(), entry.getValue());
        }
    }

    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/tygamusicofalbum";
    }

    public String buildPath(String url) {
        // Only the last path segment is kept, so a URL whose path is /a/b.mp3 maps to the music
        // dir plus /tygamusicofalbum/b.mp3, and URLs with the same last segment share one file. A
        // URL with no segment gives the directory plus a trailing slash.
        String name = Uri.parse(url).getLastPathSegment();
        return getDirectory() + "/" + ((name != null) ? name : "");
    }

    /**
     * url must not be null here, because ConcurrentHashMap throws NullPointerException for a null
     * key.
     */
    private CacheItem obtain(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            CacheItem created = new CacheItem(url);
            // If another thread stored an item first, putIfAbsent returns it and ours is dropped,
            // so all callers end up with the single stored item.
            item = items.putIfAbsent(url, created);
            if (item == null) {
                item = created;
            }
        }
        return item;
    }

    /**
     * Reads the map file from the app's files dir. The returned map has no listeners.
     * A missing file throws FileNotFoundException.
     */
    public static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        synchronized (FILE_LOCK) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            try {
                // A file that is cut short makes readInt or readUTF throw EOFException, an
                // IOException, so the whole read fails and no partial map is returned.
                final int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    CacheItem item = new CacheItem(in.readUTF());
                    item.path = in.readUTF();
                    // valueOf throws IllegalArgumentException for a name that Status lacks, so
                    // renaming a Status constant makes older files fail to read.
                    item.status = CacheItem.Status.valueOf(in.readUTF());
                    item.progress = in.readInt();
                    item.downloaded = in.readBoolean();
                    map.items.put(item.url, item);
                }
            } catch (IllegalArgumentException e) {
                // unknown status name
                throw new IOException("Bad cache file " + filename, e);
            } finally {
                in.close();
            }
        }
        return map;
    }

    /** Writes this map to the file in the app's files dir, replacing its content. */
    public void write(Context context, String filename) throws IOException {
        // snapshot first, so the count matches the items written
        List<CacheItem> snapshot = new ArrayList<>(items.values());
        synchronized (FILE_LOCK) {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
            try {
                out.writeInt(snapshot.size());
                for (CacheItem item : snapshot) {
                    out.writeUTF(item.url);
                    // A null path is stored as an empty string, since writeUTF throws for null.
                    out.writeUTF((item.path != null) ? item.path : "");
                    // The constant's name is stored, not its ordinal, so reordering Status keeps
                    // old files readable.
                    out.writeUTF(item.status.name());
                    out.writeInt(item.progress);
                    out.writeBoolean(item.downloaded);
                }
            } finally {
                out.close();
            }
        }
    }
}
