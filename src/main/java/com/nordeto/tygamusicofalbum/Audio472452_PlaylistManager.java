/*
 * Runs playlist load, expand and save requests one at a time on a background worker, each request
 * arriving as an Intent whose action selects the branch in onHandleIntent. A loaded or expanded
 * playlist becomes the static current playlist shared with the rest of the app, and outcomes are
 * reported as local broadcasts carrying the filename, playlist id or status. Each status change is
 * kept in a volatile field and committed to shared preferences, so the static is* helpers can
 * query progress from any context. A CANCEL intent is intercepted in onStartCommand on the main
 * thread, where it flags the running loader or expander and stops the service.
 */
package com.nordeto.tygamusicofalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472452_PlaylistManager extends IntentService {
    /**
     * Shared by all instances and by callers of setCurrentPlaylist and getCurrentPlaylist;
     * replaced only after a successful load or expand, so a failed request leaves the previous
     * playlist in place.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and may cancel it while
     * the worker thread is building; it keeps the last expander after its request ends.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile for the same cross-thread cancel; each load and each save replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by a CANCEL intent and never reset, so it also affects every later load or expand
     * request this instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio472452_PlaylistManager() {
        super("Audio472452_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0, which turns off the staleness check in
     * loadPlaylist because that check applies only to positive ages; an intent without the extra
     * gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.nordeto.tygamusicofalbum.Audio472452.PlaylistManager.action.LOAD", null, context, Audio472452_PlaylistManager.class);
        intent.putExtra("com.nordeto.tygamusicofalbum.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.nordeto.tygamusicofalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable or cancelled, and sets the matching
     * status. If the loader reports cancelled after open, null is returned and the status is left
     * as the caller set it; if it reports failed, the status is ERROR_LOADING
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stored in the field before loading so a CANCEL arriving mid-load can flag this loader.
        loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader currentLoader = loader;
        Playlist playlist = null;
        if (currentLoader != null) {
            PlaylistStatus playliststatus;
            try {
                // The time is taken before load runs, so time spent reading the file does not
                // count against the max age.
                long age = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // age becomes the saved playlist's age, e.g. now 10,000 and timestamp
                    // 4,000 give 6,000 ms, stale if the max age is 5,000
                    age -= loader.timestamp;
                    // A positive maximum age rejects playlists saved too long ago or in the future
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // The playlist is handed to AudioService here, while the static current
                    // playlist is assigned later in onHandleIntent and only if no cancel was seen.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException filenotfoundexception) {
                playliststatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
                playliststatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(playliststatus);
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works without a reference to a
     * running service, and gives UNKNOWN until setStatus has committed once. The stored name has
     * to match a PlaylistStatus constant, as valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.nordeto.tygamusicofalbum.Audio472452.PlaylistManager", Context.MODE_PRIVATE);
        return sharedpreferences != null && sharedpreferences.contains("STATUS")
                ? PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : playliststatus;
    }

    /**
     * Action and broadcast names begin with this prefix, such as its action.LOAD and
     * broadcast.ERROR forms; extra keys use a different prefix without the Audio472452 part.
     */
    public static String getActionPrefix() {
        return "com.nordeto.tygamusicofalbum.Audio472452.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio472452_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an ERROR
     * broadcast carrying whatever filename was given. Otherwise a loader wrapping the playlist
     * writes the file and a PLAYLIST_SAVED broadcast carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the shared loader field lets onDestroy see the active save, which it
            // leaves running while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null)
            {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.nordeto.tygamusicofalbum.Audio472452.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.nordeto.tygamusicofalbum.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);
                }
                catch (IOException ioexception) {
                    ioexception.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                    return;
                }
            }
        }
    }

    /**
     * The field is set first for broadcastError; commit writes synchronously, so readStatus in
     * another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus playliststatus) {
        SharedPreferences sharedpreferences;
        status = playliststatus;
        sharedpreferences = getSharedPreferences("com.nordeto.tygamusicofalbum.Audio472452.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status, so callers set the failure status before calling; the filename
     * and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.tygamusicofalbum.Audio472452.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.nordeto.tygamusicofalbum.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.nordeto.tygamusicofalbum.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.nordeto.tygamusicofalbum.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two helpers below, this reflects the last committed status, not whether an instance
     * is running.
     */
    static boolean isExpanding(ContextWrapper contextwrapper) {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a load or expand is recorded as in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a save or expand is recorded as in progress.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because onCreate runs before any command is delivered, and every broadcast
        // in this class goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unfinished loads are cancelled, a running save is left to finish
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        // Only an expander that is still running or pending gets cancelled.
        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one queued intent at a time, and branches on the
     * action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries nothing to act on and is ignored.
        if(intent == null)
            return;

        String action = intent.getAction();
        if("com.nordeto.tygamusicofalbum.Audio472452.PlaylistManager.action.LOAD".equals(action))
        {
            // LOADING is committed first so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.nordeto.tygamusicofalbum.PlaylistManager.extra.FILENAME");
            // Without the extra the max age is one day
            long maxAgeMillis = intent.getLongExtra("com.nordeto.tygamusicofalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else
            {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any cancel signal counts: the service flag, the loader's state, or the expander
                // last created by an EXPAND request. It wins even over a playlist that did load,
                // which then is not made current.
                if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else
                if(!(playlist == null))
                {
                    if(playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.nordeto.tygamusicofalbum.Audio472452.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // Only here does a loaded playlist become the current one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.nordeto.tygamusicofalbum.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.nordeto.tygamusicofalbum.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else
                {
                    // The status extra tells why nothing loaded, e.g. STALE, NOT_FOUND or
                    // ERROR_LOADING as set by loadPlaylist.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.nordeto.tygamusicofalbum.Audio472452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("com.nordeto.tygamusicofalbum.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.nordeto.tygamusicofalbum.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
            }
        } else
        if("com.nordeto.tygamusicofalbum.Audio472452.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from the current playlist; without one the request ends in
            // ERROR_EXPANDING with no id.
            Playlist playlist = currentPlaylist;
            if(playlist != null)
            {
                String playlistId = playlist.id;
                // Each id must name a string array resource; an absent extra yields 0, which
                // getStringArray rejects with Resources.NotFoundException.
                int filesResId = intent.getIntExtra("com.nordeto.tygamusicofalbum.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.nordeto.tygamusicofalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.nordeto.tygamusicofalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.nordeto.tygamusicofalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.nordeto.tygamusicofalbum.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding;
                // A null filename passes this test, so with the flag set savePlaylist later
                // reports ERROR_SAVING; only an empty string turns saving off.
                if(!"".equals(filename) && intent.getBooleanExtra("com.nordeto.tygamusicofalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                    saveAfterExpanding = true;
                else
                    saveAfterExpanding = false;
                Playlist expanded;
                // A cancel received before expansion starts ends the request with the original
                // playlist's id.
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else
                if(playlist != null)
                {
                    Resources resources = getResources();
                    if(resources != null)
                    {
                        // The new playlist keeps the id, title, folder, album, artist and artwork
                        // of the current one and takes its tracks from the four arrays.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if(expander != null)
                        {
                            String files[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);
                            expander.folder = playlist.folder;
                            expander.album = playlist.album;
                            expander.artist = playlist.artist;
                            expander.artwork = playlist.artwork;
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else
                        {
                            expanded = null;
                        }
                    } else
                    {
                        expanded = null;
                    }
                } else
                {
                    expanded = null;
                }
                // Checked after build because a CANCEL can flag the expander while it runs; the
                // expanded result is then dropped.
                if(expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if(expanded != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before it becomes current and is
                    // broadcast.
                    AudioService.onPlaylistExpanded(expanded);
                    if(expanded != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.nordeto.tygamusicofalbum.Audio472452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expanded;
                        broadcastIntent.putExtra("com.nordeto.tygamusicofalbum.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs on this same worker thread, so it finishes before the next
                    // queued intent starts.
                    if(saveAfterExpanding)
                        savePlaylist(expanded, filename);
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else
        if("com.nordeto.tygamusicofalbum.Audio472452.PlaylistManager.action.SAVE".equals(action))
        {
            // savePlaylist sets SAVING again and writes the current playlist, failing with
            // ERROR_SAVING when there is none.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.nordeto.tygamusicofalbum.PlaylistManager.extra.FILENAME"));
        } else
        if("com.nordeto.tygamusicofalbum.Audio472452.PlaylistManager.action.CANCEL".equals(action))
        {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expand the worker is busy with.
        if(intent != null && "com.nordeto.tygamusicofalbum.Audio472452.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if(expander != null)
                expander.cancel();
            // Requests a stop; onDestroy then repeats the cancellation for anything still running.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, reaching the empty CANCEL branch of
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
