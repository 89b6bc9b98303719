/*
 * Foreground IntentService that writes a registered cache map back to its file and reports SAVED
 * or ERROR as a local broadcast. It finds the map through AudioCacheService by the FILENAME extra,
 * so only a registered map can be saved, and an unknown name gives ERROR without writing. Each
 * intent enters the foreground in onStartCommand and leaves it in the finally block of
 * onHandleIntent.
 */
package com.nordeto.tygamusicofalbum;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class AudioCacheSaver extends IntentService {

    /** Not the id of AudioCacheService's notification, so stopForeground here leaves that one alone. */
    static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so foreground is entered at once, not when the queue gets to it.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        // The base class queues the intent and later hands it to onHandleIntent on its worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }

    /** The notification the saver and the updater show while they write a cache file. */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            final String filename = intent.getStringExtra("com.nordeto.tygamusicofalbum.extra.FILENAME");
            final AudioCacheMap cache = AudioCacheService.getCache(filename);
            String action = "com.nordeto.tygamusicofalbum.AudioCacheSaver.broadcast.ERROR";
            if (cache != null) {
                try {
                    cache.write(this, filename);
                    action = "com.nordeto.tygamusicofalbum.AudioCacheSaver.broadcast.SAVED";
                } catch (IOException e) {
                    // reported as ERROR
                }
            }
            Intent result = new Intent(action);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            // FILENAME is sent back on both outcomes, so a receiver can match the reply to the
            // file it asked to save.
            result.putExtra("com.nordeto.tygamusicofalbum.extra.FILENAME", filename);
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        } finally {
            // Leaves the foreground and removes the notification whether the write succeeded,
            // failed or threw.
            stopForeground(true);
        }
    }
}
