/*
 * Foreground IntentService that marks one cache entry as downloaded and saves the map file at
 * once. It handles only the SET_DOWNLOADED action. setDownloaded takes the map registered with
 * AudioCacheService, or else reads the file, or else starts an empty map. It then sets the entry's
 * path, flag and status, writes the file, and broadcasts SAVED with the path and autoplay extras,
 * or ERROR. KEY is echoed on both outcomes.
 */
package com.nordeto.tygamusicofalbum;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    /** Differs from the ids of AudioCacheService and AudioCacheSaver. */
    static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so foreground is entered at once, not when the queue gets to it.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (intent != null && "com.nordeto.tygamusicofalbum.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
                setDownloaded(intent);
            }
        } finally {
            stopForeground(true);
        }
    }

    private void setDownloaded(Intent intent) {
        final String filename = intent.getStringExtra("com.nordeto.tygamusicofalbum.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.nordeto.tygamusicofalbum.extra.KEY");
        final String path = intent.getStringExtra("com.nordeto.tygamusicofalbum.extra.PATH");
        Intent result = new Intent("com.nordeto.tygamusicofalbum.AudioCacheUpdater.broadcast.ERROR");
        // Filename and key must be non-empty and path non-null, though path may be empty;
        // otherwise nothing is written and ERROR is sent.
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null) {
            try {
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                // A map read here is not registered, so the change outlives this call only through
                // the file written below.
                if (cache == null) {
                    try {
                        cache = AudioCacheMap.read(this, filename);
                    } catch (FileNotFoundException e) {
                        // A missing file starts an empty map, and the write below creates the
                        // file; any other read failure falls to the IOException catch.
                        cache = new AudioCacheMap(null);
                    }
                }
                cache.setPath(key, path);
                cache.setFlag(key, true);
                // setStatus comes last, so a statusListener on a registered map sees the path and
                // flag already set.
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                cache.write(this, filename);
                result = new Intent("com.nordeto.tygamusicofalbum.AudioCacheUpdater.broadcast.SAVED");
                result.putExtra("com.nordeto.tygamusicofalbum.extra.PATH", path);
                result.putExtra("com.nordeto.tygamusicofalbum.extra.AUTOPLAY", intent.getBooleanExtra("com.nordeto.tygamusicofalbum.extra.AUTOPLAY", false));
                result.putExtra("com.nordeto.tygamusicofalbum.extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra("com.nordeto.tygamusicofalbum.extra.AUTOPLAY_INTENT"));
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.nordeto.tygamusicofalbum.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
