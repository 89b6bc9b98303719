/*
 * Interface of the audio cache, keyed by URL. It starts and cancels downloads, looks up items and
 * their stored paths, and sets an item's status, progress and downloaded flag. StatusListener
 * receives each status change with its URL.
 */
package com.nordeto.tygamusicofalbum;

import android.app.PendingIntent;

public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String url, CacheItem.Status status);
    }

    boolean downloadItem(String url, boolean overwriteFile, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String url);

    void cancelDownload(String url);

    boolean deleteItem(String fileName);

    CacheItem getItem(String url);

    boolean hasItem(String url);

    boolean isDownloaded(String url);

    String getItemPath(String url);

    void setCurrentFile(String filename);

    void preloadFile(String filename);

    void setItemStatus(String url, CacheItem.Status status);

    /**
     * percent is download progress in percent, the unit CacheItem.progress holds.
     */
    void setProgress(String url, int percent);

    void setItemFlag(String url, boolean isDownloaded);
}
