/*
 * Keeps a map of audio cache items keyed by URL for the current cache file and runs the
 * downloader, loader, saver and updater services by intents. It reacts to their local broadcasts
 * through four inner receivers and republishes results as its own AudioCache broadcasts. The
 * receivers and the public API share the current map, the filename fields that track load, save
 * and queued work, the pending URL set and the active download counter. A static registry of maps
 * by filename lets maps outlive this service instance. onCreate must run first to register the
 * receivers and the notification channel. Each counted download ends through onDownloadFinished,
 * which at zero saves if modified and leaves the foreground state.
 */
package com.nordeto.tygamusicofalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Handles the downloader's DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR broadcasts.
     * A broadcast counts for this service when its cache filename is the current one, or when its
     * URL is already in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String filename = intent.getStringExtra("com.nordeto.tygamusicofalbum.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing. Example: currentFilename "a" and extra "b" gives
            // false, so the branches below act only if cache.contains(url).
            final boolean isCurrentCache = (filename != null && filename.equals(currentFilename));
            if ("com.nordeto.tygamusicofalbum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String url = intent.getStringExtra("com.nordeto.tygamusicofalbum.extra.FROM_URI");
                // An empty or missing URL is dropped, because the map, the pending set and the
                // broadcasts are all keyed by it.
                if (url != null && url.length()>0 && (isCurrentCache || cache.contains(url))) {
                    final String path = intent.getStringExtra("com.nordeto.tygamusicofalbum.extra.TO_PATH");
                    cache.setStatus(url, CacheItem.Status.DOWNLOADING);
                    // downloadItem may already have added this URL. Set semantics keep a single
                    // entry, so one removePending later clears it.
                    addPending(url);
                    broadcastDownloading(url, path);
                }
            }
            if ("com.nordeto.tygamusicofalbum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String url = intent.getStringExtra("com.nordeto.tygamusicofalbum.extra.FROM_URI");
                if (url != null && url.length()>0) {
                    if (isCurrentCache || cache.contains(url)) {
                        final String path = intent.getStringExtra("com.nordeto.tygamusicofalbum.extra.TO_PATH");
                        // The downloaded flag is set before the status, so a listener reacting to
                        // DOWNLOADED already sees the item as downloaded.
                        cache.setFlag(url, true);
                        cache.setStatus(url, CacheItem.Status.DOWNLOADED);
                        // Autoplay fires only after the item is marked downloaded. A cancelled
                        // PendingIntent is swallowed so the bookkeeping below still runs.
                        if (intent.getBooleanExtra("com.nordeto.tygamusicofalbum.extra.AUTOPLAY", false)) {
                            PendingIntent pi = intent.getParcelableExtra("com.nordeto.tygamusicofalbum.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignored
                                }
                            }
                        }
                        // Read before removePending, because afterwards isPending(url) would
                        // always be false and the counter would never drop.
                        final boolean wasPending = isCurrentCache || isPending(url);
                        removePending(url);
                        broadcastDownloaded(url, path);
                        // Only downloads tracked here lower activeDownloads. A download seen only
                        // through its URL in the map, and never pending, leaves the counter alone.
                        if (wasPending) {
                            onDownloadFinished();
                        }
                    }
                    // This also runs when the URL was found in the current map above.
                    // startUpdaterService returns at once if filename, url or path is empty, for
                    // example when the broadcast carried no cache filename.
                    if (!isCurrentCache) {
                        // hand the downloaded file over to the updater of its own cache file
                        final String path = intent.getStringExtra("com.nordeto.tygamusicofalbum.extra.TO_PATH");
                        startUpdaterService(filename, url, path, intent);
                    }
                }
            }
            if ("com.nordeto.tygamusicofalbum.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String url = intent.getStringExtra("com.nordeto.tygamusicofalbum.extra.FROM_URI");
                if (url != null && url.length()>0 && (isCurrentCache || cache.contains(url))) {
                    // Both extras default to 0 when missing. Example: 512 of 2048 bytes draws a
                    // bar a quarter full.
                    final long progress = intent.getLongExtra("com.nordeto.tygamusicofalbum.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra("com.nordeto.tygamusicofalbum.extra.TOTAL_BYTES", 0);
                    final String path = intent.getStringExtra("com.nordeto.tygamusicofalbum.extra.TO_PATH");
                    // update progress notification:
                    final String content = (path != null) ? fileNameOf(path) : "";
                    // The shared builder keeps title, icon and channel. Each update only replaces
                    // the text and the progress values.
                    final Notification progressNotification = getNotificationBuilder()
                            .setContentText(content)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Same id as the startForeground call in downloadItem, so this replaces the
                    // foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, progressNotification);
                }
            }

            if ("com.nordeto.tygamusicofalbum.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra("com.nordeto.tygamusicofalbum.extra.FROM_URI");
                if (url != null && url.length()>0 && (isCurrentCache || cache.contains(url))) {
                    // The status is recorded even for downloads not counted here. Only
                    // current-cache or pending ones end the count below.
                    cache.setStatus(url, CacheItem.Status.CANCELLED);
                    if (isCurrentCache || isPending(url)) {
                        removePending(url);
                        onDownloadFinished();
                    }
                }
            }
            if ("com.nordeto.tygamusicofalbum.FileDownloader.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra("com.nordeto.tygamusicofalbum.extra.FROM_URI");
                if (url != null && url.length()>0 && (isCurrentCache || cache.contains(url))) {
                    cache.setStatus(url, CacheItem.Status.ERROR);
                    final String message = intent.getStringExtra("com.nordeto.tygamusicofalbum.extra.ERROR_MESSAGE");
                    // A non-empty message travels in the FILE extra. broadcastErrorMessage instead
                    // puts the text in ERROR_MESSAGE and the URL in FILE.
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.nordeto.tygamusicofalbum.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.nordeto.tygamusicofalbum.extra.FILE", message);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentCache || isPending(url)) {
                        removePending(url);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Acts only on saver broadcasts for savingFilename; reports for any other file are ignored.
     * Each outcome clears savingFilename so startSave accepts a later save of the same file, then
     * starts a queued load if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.nordeto.tygamusicofalbum.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.nordeto.tygamusicofalbum.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped only on success. After a cancel or error isModified stays true, so
                    // the next saveIfModified tries again.
                    lastSavedTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length()>0) {
                        // loadCache also clears queuedFilename when it matches, so the reset below
                        // only matters when loadCache skipped the file as already loading.
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.nordeto.tygamusicofalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.nordeto.tygamusicofalbum.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length()>0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.nordeto.tygamusicofalbum.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.nordeto.tygamusicofalbum.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length()>0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. With MERGE_AND_DELETE the load came from preloadFile; otherwise it
     * came from loadCache, which set loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.nordeto.tygamusicofalbum.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.nordeto.tygamusicofalbum.extra.FILENAME");
                if (filename != null && filename.length()>0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.nordeto.tygamusicofalbum.extra.MERGE_AND_DELETE", false);
                    // preloadFile starts the loader without setting loadingFilename, so an
                    // ordinary load in flight must not be cleared here. mergeCache returns false
                    // when filename is current or no map was registered for it; then nothing is
                    // stamped or broadcast.
                    if (mergeAndDelete) {
                        // loadingFilename is left alone here
                        if (mergeCache(filename)) {
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // When loadCache started this load, loadingFilename still equals filename
                        // here. If no map is registered, the loadCache inside switchCache sees the
                        // load in flight and starts nothing, and loadingFilename is cleared only
                        // afterwards.
                        if (filename.equals(currentFilename)) {
                            switchCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            // Stamping the time makes isModified true, so the merged map is
                            // written back at the next saveIfModified.
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            // a file that is not current: its map is registered, and the load ends
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.nordeto.tygamusicofalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.nordeto.tygamusicofalbum.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.nordeto.tygamusicofalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.nordeto.tygamusicofalbum.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.nordeto.tygamusicofalbum.extra.MERGE_AND_DELETE", false);
                // A preload of a file that does not exist is recorded in preferences, so
                // preloadFile never asks for that file again.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    // reported as an error broadcast
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.nordeto.tygamusicofalbum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.nordeto.tygamusicofalbum.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.nordeto.tygamusicofalbum.extra.MERGE_AND_DELETE", false);
                // Errors from a preload are dropped silently; only the tracked ordinary load
                // reports an error.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles results from the updater service that startUpdaterService starts for downloads
     * belonging to another cache file. The URL comes in the KEY extra here, not in FROM_URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.nordeto.tygamusicofalbum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String url = intent.getStringExtra("com.nordeto.tygamusicofalbum.extra.KEY");
                if (url != null && url.length()>0) {
                    final String path = intent.getStringExtra("com.nordeto.tygamusicofalbum.extra.PATH");
                    // The autoplay extras arrive because startUpdaterService copied every
                    // downloader extra into the updater intent.
                    if (intent.getBooleanExtra("com.nordeto.tygamusicofalbum.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.nordeto.tygamusicofalbum.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignored
                            }
                        }

                    }
                    // DOWNLOADED is broadcast either way. Only a URL that was pending also ends
                    // its count in activeDownloads.
                    if (isPending(url)) {
                        removePending(url);
                        broadcastDownloaded(url, path);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(url, path);
                    }
                }
            } else if ("com.nordeto.tygamusicofalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra("com.nordeto.tygamusicofalbum.extra.KEY");
                if (url != null && url.length()>0) {
                    // Cancel and error from the updater only end a pending count; nothing else
                    // changes and nothing is broadcast.
                    if (isPending(url)) {
                        removePending(url);
                        onDownloadFinished();
                    }
                }
            } else if ("com.nordeto.tygamusicofalbum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra("com.nordeto.tygamusicofalbum.extra.KEY");
                if (url != null && url.length()>0) {
                    if (isPending(url)) {
                        removePending(url);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Set in onCreate and used for every broadcast sent or received here, so all of them stay
     * within the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Static, created lazily by registerCache, and shared by all instances and by callers of the
     * public static registerCache and getCache. onDestroy does not clear it, so registered maps
     * outlive the service.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * "" means no cache file is chosen yet. setCurrentFile then merges the unsaved entries into
     * the next file's map.
     */
    private String currentFilename = "";
    /**
     * The file whose load loadCache started, or "". It stops loadCache from starting a second load
     * of the same file. onCreate sets it to "".
     */
    private String loadingFilename;
    /**
     * Set when the saver reports SAVED for savingFilename. isModified compares it with
     * lastModifiedTime; both start at 0, which means not modified.
     */
    private long lastSavedTime;
    /**
     * The one save being tracked, or "". startSave skips a request for this same file while it is
     * in flight.
     */
    private String savingFilename;
    /**
     * A file whose load waits until the running save ends; the saver receiver starts it.
     */
    private String queuedFilename = "";
    /**
     * Null whenever empty: removePending drops the set and addPending recreates it.
     */
    private Set<String> pendingUrls;
    /**
     * Incremented once per downloadItem call that passes the pending check, and decremented in
     * onDownloadFinished, which clamps it at 0.
     */
    private int activeDownloads;
    private long lastModifiedTime;

    /**
     * Turns the map's file-delete result into a DELETED broadcast on success, or an ERROR
     * broadcast with a readable message on failure.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onFileDeleted(String url, String path, boolean success) {
            if (success) {
                broadcastDeleted(url, path);
            } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Initial current map. onCreate replaces it if it is null or the shared EMPTY map. onDestroy
     * sets it to null, so every API method checks it for null.
     */
    AudioCacheMap cache = new AudioCacheMap(mapListener);
    /**
     * Any status change stamps lastModifiedTime, which makes isModified true. The change is then
     * broadcast and passed on to statusCallback when one is set.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String url, CacheItem.Status status) {
            lastModifiedTime = System.currentTimeMillis();
            broadcastStatusChanged(url, status);
            if (statusCallback!=null) {
                statusCallback.onStatusChanged(url, status);
            }
        }
    };

    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused for the foreground notification and every
     * progress update.
     */
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private StatusListener statusCallback;

    @Override
    public IBinder onBind(Intent intent) {
        // A new wrapper around this service is returned on each bind; onUnbind returning true asks
        // for onRebind on later binds.
        ServiceBinder<AudioCacheApi> binderWrapper = new ServiceBinder<>(this);
        return binderWrapper;
    }

    /**
     * Hands a download for another cache file to AudioCacheUpdater. Nothing is started if any of
     * the three values is empty.
     */
    private void startUpdaterService(String filename, String url, String path, Intent downloaderIntent) {
        if (filename==null || filename.isEmpty() || url==null || url.isEmpty() || path==null || path.isEmpty()) {
            return;
        }
        Intent intent = new Intent("com.nordeto.tygamusicofalbum.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (downloaderIntent != null) {
            // All downloader extras, such as autoplay and its PendingIntent, are copied first. The
            // three puts below then override filename, KEY and PATH.
            intent.putExtras(downloaderIntent.getExtras());
        }
        intent.putExtra("com.nordeto.tygamusicofalbum.extra.AUDIO_CACHE_FILENAME", filename);
        intent.putExtra("com.nordeto.tygamusicofalbum.extra.KEY", url);
        intent.putExtra("com.nordeto.tygamusicofalbum.extra.PATH", path);
        // ContextCompat uses startForegroundService on Android O and later and startService before
        // that.
        ContextCompat.startForegroundService(this, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any receiver is registered or any broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. The channel id must equal CHANNEL_ID,
        // which the builder also uses. Low importance with no lights, vibration or badge keeps the
        // progress notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // cache is non-null from field initialisation, so this covers a map swapped for EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(mapListener);
        }
        // Attached so status changes stamp the modified time and get broadcast.
        cache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            // Every filter adds CATEGORY_DEFAULT, as every broadcast this class sends does. An
            // intent that carries no category still matches.
            IntentFilter downloaderFilter = new IntentFilter("com.nordeto.tygamusicofalbum.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.nordeto.tygamusicofalbum.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.nordeto.tygamusicofalbum.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.nordeto.tygamusicofalbum.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.nordeto.tygamusicofalbum.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.nordeto.tygamusicofalbum.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.nordeto.tygamusicofalbum.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.nordeto.tygamusicofalbum.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Save tracking starts empty only together with the receiver that clears it.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.nordeto.tygamusicofalbum.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.nordeto.tygamusicofalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.nordeto.tygamusicofalbum.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.nordeto.tygamusicofalbum.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Load tracking starts empty together with the receiver that clears it.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.nordeto.tygamusicofalbum.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.nordeto.tygamusicofalbum.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.nordeto.tygamusicofalbum.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no late broadcast changes state while the service
        // shuts down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cache is set to null: startSave needs the map and registers it under
        // currentFilename for the saver.
        saveIfModified();
        if (cache != null) {
            // Detaching the listeners stops a map that stays in the static registry from calling
            // back into this destroyed instance. switchCache and mergeCache reattach them when the
            // map is used again.
            cache.statusListener = null;
            cache.mapListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The action selects one branch; an unknown action does nothing but still returns
        // START_NOT_STICKY.
        String action = intent.getAction();

        if (action.equals("com.nordeto.tygamusicofalbum.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.nordeto.tygamusicofalbum.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.nordeto.tygamusicofalbum.extra.FILENAME");
            // With no FILENAME extra the current file is used. If both are empty, startSave
            // ignores the request.
            if ((filename==null || filename.length()==0) && currentFilename != null && currentFilename.length()>0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.nordeto.tygamusicofalbum.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, a save is requested only when isModified reports newer
            // changes than the last successful save.
            if (!onlyIfChanged || isModified()) {
                saveCache(filename);
            }
        } else if (action.equals("com.nordeto.tygamusicofalbum.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.nordeto.tygamusicofalbum.extra.FILENAME");
            if ((filename==null || filename.length()==0) && currentFilename != null && currentFilename.length()>0) {
                filename = currentFilename;
            }
            // An empty name, or the name of the file already loading, starts nothing.
            loadCache(filename);
        } else if (action.equals("com.nordeto.tygamusicofalbum.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.nordeto.tygamusicofalbum.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.nordeto.tygamusicofalbum.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.nordeto.tygamusicofalbum.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.nordeto.tygamusicofalbum.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.nordeto.tygamusicofalbum.extra.AUTOPLAY_INTENT");
            // The returned success flag is dropped; results reach listeners through broadcasts.
            downloadItem(url, overwrite, autoplay, playIntent);
        } else if (action.equals("com.nordeto.tygamusicofalbum.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.nordeto.tygamusicofalbum.extra.FROM_URI");
            // FROM_URI is the key the map uses, passed on as deleteItem's argument.
            deleteItem(url);
        }

        // After the process is killed, the system does not restart the service to redeliver this
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // return true to indicate that on rebind should be called later when next bound
        return true;
    }

    /**
     * Shared by the channel created in onCreate and by the notification builder; both must use the
     * same value.
     */
    private static final String CHANNEL_ID = "audio_cache";

    /**
     * Writes the current map under currentFilename when it changed. An empty currentFilename makes
     * startSave do nothing.
     */
    private void saveIfModified() {
        if (isModified()) {
            startSave(currentFilename, cache);
        }
    }

    /**
     * Example: a change at 1000 after a save at 900 gives true. After SAVED stamps 1200 it gives
     * false until the next change.
     */
    private boolean isModified() {
        return (lastModifiedTime > lastSavedTime);
    }
    /**
     * When no map is registered for filename, a new map is registered and a load is requested.
     * Otherwise the registered map becomes current. In both cases the map, if asked, takes in the
     * entries of the old current map, and currentFilename is updated last.
     */
    private void switchCache(String filename, boolean mergeWithCurrent) {
        // getCache gives the map registered under filename, or null.
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            newCache = new AudioCacheMap(mapListener);
            // Entries of the old current map go into the fresh map before the loader runs for
            // filename.
            if (mergeWithCurrent && cache != null) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            // Starts the loader unless filename is already loading, which is the case when this
            // call comes from the LOADED handler.
            loadCache(filename);
        } else {
            // Maps in the registry may have had their listeners nulled by onDestroy, so both are
            // set again before the map becomes current.
            newCache.mapListener = mapListener;
            newCache.statusListener = statusListener;
            // A map that is already current is not merged into itself.
            if (mergeWithCurrent && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        // Set after the load request. The loader's LOADED broadcast arrives later, by when
        // filename is current and the handler takes the current-file branch.
        currentFilename = filename;
    }

    private boolean mergeCache(String filename) {
        // merges the current cache into the one loaded for filename, makes that the current cache,
        // then deletes the loaded file and forgets its registered map
        if (filename!=null && filename.length() > 0 && !filename.equals(currentFilename)) {
            // Returns false when no map is registered under filename, so the caller neither stamps
            // nor broadcasts.
            AudioCacheMap tempCache = getCache(filename);
            if (tempCache != null) {
                if (tempCache != null) {
                    tempCache.mapListener = mapListener;
                    tempCache.statusListener = statusListener;
                    if (tempCache != cache && cache != null) {
                        // merge from the existing/old cache object
                        tempCache.mergeFrom(cache);
                    }

                    // register the merged cache object under the current filename
                    cache = tempCache;
                    // The merged map replaces the one registered under the current file. If
                    // currentFilename is "", registerCache ignores the call.
                    registerCache(currentFilename, cache);
                }
                // getFileStreamPath resolves the name inside the app's private files directory,
                // where the loaded file lives.
                File file = getFileStreamPath(filename);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(
                            new FileDeleteTask.FileDeleteListener() {
                                @Override
                                public void onResult(boolean success) {
                                    // result is ignored
                                }
                            }
                    );
                    task.execute(path);
                }
                // mark the merged file as not found:
                markNotFound(AudioCacheService.this, filename);

                // and get rid of the previous cached map object:
                if (filename!=null && filename.length()>0 && cacheMaps!=null) {
                    // The preloaded map is no longer needed under its own name; dropping it leaves
                    // the merged map only under currentFilename.
                    cacheMaps.remove(filename);
                }
                // True tells the LOADED handler to stamp the modified time and broadcast LOADED.
                return true;
            }
        }
        return false;
    }

    /**
     * Static so the loader receiver can pass the service as context. Example: filename "songs"
     * sets key "notfound_songs" to true. apply writes the change to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences userPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (userPrefs != null) {
                SharedPreferences.Editor editor = userPrefs.edit();
                if (editor != null) {
                    final String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Ignores empty names and a repeat of the load in flight. loadingFilename is set before the
     * loader starts, so its results can be matched to this request.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length()>0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.nordeto.tygamusicofalbum.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // in case it was queued, dequeue it:
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    private void saveCache(String filename) {
        startSave(filename, cache);
    }

    /**
     * Skips empty names, a null map, and a second request for the file being saved. Registering
     * first puts the map into the registry under filename when the saver starts.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);
                intent.putExtra("com.nordeto.tygamusicofalbum.extra.FILENAME", filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * A null map removes the entry. ConcurrentHashMap rejects null keys and values, which the
     * guards here avoid. Example: registerCache("a", m) then registerCache("a", null) leaves no
     * entry for "a".
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length()<=0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (cache != null) {
            cacheMaps.put(filename, cache);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Null for an empty name, an unknown name, or before anything was registered.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length()>0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        } else {
            return null;
        }
    }

    /**
     * False for a null URL or an empty set, without creating the set.
     */
    final boolean isPending(String url) {
        return (pendingUrls != null && url != null && pendingUrls.contains(url));
    }

    private void addPending(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Dropping the set when it becomes empty keeps the null-means-empty rule that isPending relies
     * on.
     */
    private void removePending(String url) {
        if (pendingUrls != null) {
            pendingUrls.remove(url);
            if (pendingUrls.isEmpty()) {
                pendingUrls = null;
            }
        }
    }

    /**
     * Example: two downloads running give 2. The first end leaves 1 and does nothing; the second
     * gives 0, saves if modified and leaves the foreground, removing the notification.
     */
    private void onDownloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            // once everything finishes up, save the cache file (but only if modified):
            saveIfModified();
            // and then stop the downloader's foreground notification
            stopForeground(true);
        }
    }

    /**
     * Returns true when the URL is already pending, without counting it again. Otherwise the call
     * counts as one download, which ends either here or later when a receiver sees the download
     * finish.
     */
    @Override
    public final boolean downloadItem(String url, boolean overwriteFile, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(url)) {
            return true;
        }

        Notification progressNotification = getNotificationBuilder()
                .setContentText("")
                .build();
        activeDownloads++;
        // Foreground starts before the checks below. A path out that starts no download ends
        // through onDownloadFinished, as a finished download does.
        startForeground(R.id.audio_download_notification, progressNotification);

        boolean connected = false;

        if (cache != null && url != null && url.length() > 0) {
            // With overwriteFile false, an item flagged downloaded whose file still exists is
            // reported as ALREADY_IN_CACHE and ends its count at once. overwriteFile only skips
            // this check.
            if (!overwriteFile && cache.isDownloaded(url)) {
                final String path = cache.getPath(url);
                File file = new File(path);
                if (file.exists()) {
                    cache.setStatus(url, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.nordeto.tygamusicofalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.nordeto.tygamusicofalbum.extra.FROM_URI", url);
                    intent.putExtra("com.nordeto.tygamusicofalbum.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    onDownloadFinished();
                    return true;
                }
            }
            connected = NetworkUtil.isConnected();
            if (connected) {
                // QUEUED marks the item as handed to the downloader; cancelDownload acts on QUEUED
                // and DOWNLOADING items.
                cache.setStatus(url, CacheItem.Status.QUEUED);

                // The cache directory is created if missing. The destination path is built and
                // stored on the item before the downloader gets it.
                final File destinationDirectory = new File(cache.getDirectory());
                destinationDirectory.mkdirs();
                final String path = cache.buildPath(url);
                cache.setPath(url, path);
                // start a service that will download the item as a file:
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.nordeto.tygamusicofalbum.extra.FROM_URI", url);
                downloaderIntent.putExtra("com.nordeto.tygamusicofalbum.extra.TO_PATH", cache.getPath(url));
                downloaderIntent.putExtra("com.nordeto.tygamusicofalbum.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.nordeto.tygamusicofalbum.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver compares this cache filename, when it comes back in the
                // downloader's broadcasts, with currentFilename.
                downloaderIntent.putExtra("com.nordeto.tygamusicofalbum.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloaderIntent.putExtra("com.nordeto.tygamusicofalbum.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloaderIntent.putExtra("com.nordeto.tygamusicofalbum.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // OVERWRITE is always false for the downloader, whatever overwriteFile was.
                downloaderIntent.putExtra("com.nordeto.tygamusicofalbum.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.nordeto.tygamusicofalbum.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(downloaderIntent);

                // track the download as pending:
                addPending(url);
                return true;
            }
        }
        // Reached on a null map, an empty URL or when NetworkUtil.isConnected returns false. The
        // foreground count taken above ends here.
        onDownloadFinished();
        return false;
    }

    @Override
    public final boolean downloadFile(String url) {
        // Plain download: no overwrite and no autoplay.
        return downloadItem(url, false, false, null);
    }

    /**
     * Built lazily on first use, then shared, so each update changes only text and progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public final void cancelDownload(String url) {
        // Only QUEUED or DOWNLOADING items are cancelled. The count ends when
        // FileDownloaderReceiver later sees a CANCELLED broadcast for the URL.
        if (cache == null || url == null || url.length()<=0) { return; }
        final CacheItem.Status status = cache.getStatus(url);
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            Intent downloaderIntent = new Intent("com.nordeto.tygamusicofalbum.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            downloaderIntent.putExtra("com.nordeto.tygamusicofalbum.extra.FROM_URI", url);
            downloaderIntent.putExtra("com.nordeto.tygamusicofalbum.extra.TIMESTAMP", System.currentTimeMillis());
            downloaderIntent.putExtra("com.nordeto.tygamusicofalbum.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(downloaderIntent);
        }
    }

    @Override
    public final boolean deleteItem(final String fileName) {
        // Returns true only when NetworkUtil.isConnected returns true and the item is flagged
        // downloaded; otherwise nothing changes. A missing file has its flag cleared and status
        // set READY at once, with no DELETED broadcast.
        if (cache == null || fileName == null || fileName.length()<=0) { return false; }
        boolean connected = NetworkUtil.isConnected();

        if (connected && cache.isDownloaded(fileName)) {
            final String path = cache.getPath(fileName);
            if (path != null && path.length() > 0) {
                // An existing file is deleted in the background. The flags change only when the
                // callback reports success, using whatever map is current by then (none once the
                // service is destroyed).
                if (new File(path).exists()) {
                    FileDeleteTask task = new FileDeleteTask(
                            new FileDeleteTask.FileDeleteListener() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        if (cache != null) {
                                            cache.setFlag(fileName, false);
                                            cache.setStatus(fileName, CacheItem.Status.READY);
                                        }
                                        broadcastDeleted(fileName, path);
                                    } else {
                                        broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }
                    );
                    task.execute(path);
                    return true;
                }
                cache.setFlag(fileName, false);
                cache.setStatus(fileName, CacheItem.Status.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * After onDestroy, when cache is null, each getter below returns a fixed default: an empty
     * item, false or "".
     */
    @Override
    public final CacheItem getItem(String url) {
        if (cache != null) {
            return cache.getItem(url);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean hasItem(String url) {
        if (cache != null) {
            return cache.contains(url);
        } else {
            return false;
        }
    }

    @Override
    public final boolean isDownloaded(String url) {
        if (cache != null) {
            return cache.isDownloaded(url);
        } else {
            return false;
        }
    }

    @Override
    public final String getItemPath(String url) {
        if (cache != null) {
            return cache.getPath(url);
        } else {
            return "";
        }
    }

    @Override
    public final void setCurrentFile(String filename) {
        // Three cases. The same file does nothing. From a named file, the old map is registered
        // and saved under its name, then filename becomes current without merging. From "" the
        // unsaved entries are merged into filename's map.
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                } else {
                    // it will switchCache, but should also store existing one if it has a filename:
                    if (currentFilename != null && currentFilename.length() > 0) {
                        // Registered first, so the map stays under its old name once switchCache
                        // changes the current map.
                        registerCache(currentFilename, cache);
                        saveCache(currentFilename);
                    } else {
                        // but if current filename is unsaved/undefined, then keep merging with current cache
                        switchCache(filename, true);
                        return;
                    }
                }
            }
            switchCache(filename, false);
        }
    }

    @Override
    public final void preloadFile(String filename) {
        // Starts a background load that merges filename into the current map and then deletes the
        // file. It is skipped for the current file and for files already marked not found.
        // loadingFilename is not touched.
        if (filename.length() > 0) {
            boolean alreadyMarkedNotFound = false;
            if (filename.length() > 0) {
                SharedPreferences userPrefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (userPrefs != null) {
                    final String key = "notfound_" + filename;
                    alreadyMarkedNotFound = userPrefs.getBoolean(key, false);
                }
            }
            if (!alreadyMarkedNotFound && !filename.equals(currentFilename)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.nordeto.tygamusicofalbum.extra.FILENAME", filename);
                // MERGE_AND_DELETE makes AudioCacheLoaderReceiver take the mergeCache branch
                // instead of treating the load as the current file.
                intent.putExtra("com.nordeto.tygamusicofalbum.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    @Override
    public final void setItemStatus(String url, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(url, status);
        }
    }

    @Override
    public final void setProgress(String url, int percent) {
        if (cache != null) {
            cache.setProgress(url, percent);
        }
    }

    @Override
    public final void setItemFlag(String url, boolean isDownloaded) {
        if (cache != null) {
            cache.setFlag(url, isDownloaded);
        }
    }

    /**
     * Every broadcast below is local and carries CATEGORY_DEFAULT to match the category the
     * receivers here register.
     */
    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.tygamusicofalbum.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.tygamusicofalbum.extra.FROM_URI", fromUri);
        intent.putExtra("com.nordeto.tygamusicofalbum.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.tygamusicofalbum.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.tygamusicofalbum.extra.FROM_URI", fromUri);
        intent.putExtra("com.nordeto.tygamusicofalbum.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with FILE set to "", used when no message or URL is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.tygamusicofalbum.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.tygamusicofalbum.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String url, String error) {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.tygamusicofalbum.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.tygamusicofalbum.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.nordeto.tygamusicofalbum.extra.FILE", url);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastStatusChanged(String url, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.tygamusicofalbum.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name, for example "DOWNLOADED".
        intent.putExtra("com.nordeto.tygamusicofalbum.extra.STATUS", status.name());
        intent.putExtra("com.nordeto.tygamusicofalbum.extra.FILE", url);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.tygamusicofalbum.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.tygamusicofalbum.extra.FROM_URI", fromUri);
        intent.putExtra("com.nordeto.tygamusicofalbum.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.tygamusicofalbum.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.tygamusicofalbum.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.tygamusicofalbum.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.tygamusicofalbum.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.tygamusicofalbum.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.tygamusicofalbum.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: "/data/a/song.mp3" gives "song.mp3" and "C:\\a\\b.mp3" gives "b.mp3". A backslash
     * is looked for only when there is no slash; "song" stays "song" and null gives "".
     */
    private static String fileNameOf(String path) {
        String name = "";
        if (path != null) {
            int sep = path.lastIndexOf('/');
            if (sep < 0) {
                sep = path.lastIndexOf('\\');
            }
            if (sep >= 0) {
                name = path.substring(sep + 1);
            } else {
                name = path;
            }
        }
        return name;
    }
}
