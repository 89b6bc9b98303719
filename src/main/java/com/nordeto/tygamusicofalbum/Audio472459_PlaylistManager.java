/*
 * A background IntentService that loads, expands and saves a playlist, handling one queued intent
 * at a time on its worker thread. Each step records its progress through setStatus, which sets a
 * volatile field and also stores the value in SharedPreferences, so the static readStatus helpers
 * can query it from other components. Results go out as local broadcasts carrying the status name,
 * filename or playlist id. The static loadedPlaylist is shared state: a load or setLoadedPlaylist
 * must fill it before expand or save can work on it. Cancel requests are acted on in
 * onStartCommand because that runs on the main thread while onHandleIntent may still be busy.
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

public class Audio472459_PlaylistManager extends IntentService {
	/**
	 * Only action and broadcast names use this prefix; the extra keys below have their own literal
	 * prefix.
	 */
	private static String actionPrefix = "com.nordeto.tygamusicofalbum.Audio472459.PlaylistManager.";
	
	// IntentService actions
	public static final String ACTION_LOAD = actionPrefix+"action.LOAD";
	public static final String ACTION_EXPAND = actionPrefix+"action.EXPAND";
	public static final String ACTION_SAVE = actionPrefix+"action.SAVE";
	public static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";

	// Broadcast actions
	public static final String PLAYLIST_LOADED = actionPrefix+"broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = actionPrefix+"broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = actionPrefix+"broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = actionPrefix+"broadcast.PLAYLIST_SAVED";
	public static final String ERROR = actionPrefix+"broadcast.ERROR";

	// Constants for option keys
	public static final String EXTRA_FILES_RES_ID = "com.nordeto.tygamusicofalbum.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.nordeto.tygamusicofalbum.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.nordeto.tygamusicofalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.nordeto.tygamusicofalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nordeto.tygamusicofalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_FILENAME = "com.nordeto.tygamusicofalbum.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.nordeto.tygamusicofalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Broadcast options
	public static final String EXTRA_PLAYLIST_ID = "com.nordeto.tygamusicofalbum.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.nordeto.tygamusicofalbum.PlaylistManager.extra.STATUS";


	/**
	 * Static, so it outlives each service instance; set by a successful load or expand or by
	 * setLoadedPlaylist, and read by expand and save.
	 */
	static private Playlist loadedPlaylist = null;

	public static String getActionPrefix() {
		return actionPrefix;
	}

	private LocalBroadcastManager broadcaster;

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	// Intent creators
	static Intent createLoadIntent(Context context, String filename) {
		// A maximum age of 0 makes loadPlaylist accept a stored playlist of any age, unlike the
		// one-day default used when the extra is absent.
		Intent msgIntent = new Intent(Audio472459_PlaylistManager.ACTION_LOAD, null, context, Audio472459_PlaylistManager.class);
		msgIntent.putExtra(Audio472459_PlaylistManager.EXTRA_FILENAME, filename);
		msgIntent.putExtra(Audio472459_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return msgIntent;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	// Static methods
	/**
	 * 
	 * @param contextWrapper
	 * @return status saved in shared preferences
	 */
static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Returns UNKNOWN when nothing was stored; a stored name that matches no PlaylistStatus
		// constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.nordeto.tygamusicofalbum.Audio472459.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs!=null) {
			if (prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

/**
 * These helpers read the stored status, so they report the last value any instance wrote, which
 * stays in preferences after the service is destroyed.
 */
static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
	}

static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status==PlaylistStatus.EXPANDING);
	}

static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
	}

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; store and expander hold the running work so it can be cancelled from
	 * outside.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio472459_PlaylistManager() {
		super("Audio472459_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If we're saving, let it complete
		if (status != PlaylistStatus.SAVING) {
			// Cancel load
			if (store!=null) {
				if (store.isLoading() || store.isSaving()) {
					// Cancellation is signalled by writing the loader's state field directly
					// rather than through a method.
					store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		// Cancel expand
		if (expander!=null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		if (intent != null) {
			action = intent.getAction();
		} else {
			// A null intent is ignored without touching the stored status.
			return;
		}
		if (ACTION_LOAD.equals(action)) {
			String filename;
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra(Audio472459_PlaylistManager.EXTRA_FILENAME);
			// With no max-age extra a playlist older than one day counts as stale.
			long maxAgeMillis = intent.getLongExtra(Audio472459_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				// Filename error
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist result;
				result = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked before the result, so a cancel that arrives during the
				// load reports CANCELLED_LOADING even if a playlist was produced.
				if (cancelled || (store!=null && store.isCancelled()) || (expander!=null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (result != null){
					// Broadcast success
					if (result != null) {
						// Sending broadcast
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// loadedPlaylist is assigned before sendBroadcast, so receivers that call
						// getLoadedPlaylist see the new playlist.
						loadedPlaylist = result;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					// sending broadcast
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);

				}
			}
		} else {
			if (ACTION_EXPAND.equals(action)) {
				Playlist expanded = null;
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps this run on one playlist even if the static field is
				// reassigned meanwhile.
				Playlist current = loadedPlaylist;
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = current.id;
					// All four array resource ids come from the intent and each falls back to 0
					// when its extra is absent.
					int filesResourceId = intent.getIntExtra(Audio472459_PlaylistManager.EXTRA_FILES_RES_ID,0);
					int titlesResourceId = intent.getIntExtra(Audio472459_PlaylistManager.EXTRA_TITLES_RES_ID,0);
					int descriptionsResourceId = intent.getIntExtra(Audio472459_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,0);
					int trackTypesResourceId = intent.getIntExtra(Audio472459_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,0);
					String filename = intent.getStringExtra(Audio472459_PlaylistManager.EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this test, so the save flag is still read, and
					// savePlaylist later reports ERROR_SAVING for it.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(Audio472459_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// This early check avoids reading resources and building tracks when a cancel
					// arrived before expanding started.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current!=null){
						Resources res = getResources();
						if (res!=null) {
							// The expander is stored in the field so onDestroy or a cancel request
							// can stop addTracks; the author, artwork, description and genre are
							// copied over so the expanded playlist keeps them.
							expander = new Playlist.PlaylistExpander(current.id,current.title);
							if (expander!=null) {
								String[] files = res.getStringArray(filesResourceId);
								String[] titles = res.getStringArray(titlesResourceId);
								String[] descriptions = res.getStringArray(descriptionsResourceId);
								String[] trackTypes = res.getStringArray(trackTypesResourceId);
								expander.author = current.author;
								expander.artwork = current.artwork;
								expander.description = current.description;
								expander.genre = current.genre;
								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel takes priority over a built result, so a cancelled expansion is
					// never published or saved.
					if (expander!=null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded!=null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before loadedPlaylist is replaced and before
						// the broadcast goes out.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							// sending broadcast
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expanded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,expanded.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Saving follows the EXPANDED broadcast, so the status then moves on to
						// SAVING and ends at SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else {
				if (ACTION_SAVE.equals(action)) {
					setStatus(PlaylistStatus.SAVING);
					// Saves whatever loadedPlaylist holds at this moment; if it is null,
					// savePlaylist reports ERROR_SAVING.
					savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				} else {
					if (ACTION_CANCEL.equals(action)) {
						// Cancelling is handled in onStartCommand
					}
				}
			}
		}
	}

	/**
	 * Replaces store with a fresh loader, then checks its timestamp against maxAgeMillis and
	 * returns a playlist only when it is FRESH. For example, with a one-day limit of 86,400,000 ms
	 * and a timestamp 90,000,000 ms old, the status becomes STALE and null is returned. A
	 * timestamp later than now gives a negative elapsed time, which counts as stale unless the
	 * limit is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		store = new Playlist.PlaylistLoader();
		if (store!=null) {
			Playlist result = null;
			try {
				// The time is taken before load, so the age is measured from when loading started.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				// If the load was cancelled, the status stays LOADING; if it failed, it becomes
				// ERROR_LOADING. Null is returned in both cases.
				if (!store.isCancelled() && !store.hasFailed()) {
					long elapsed = now-store.timestamp;
					// A non-positive maximum age accepts any age
					if (maxAgeMillis<=0 || (elapsed>=0 && elapsed<=maxAgeMillis)) {
						result = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before onHandleIntent sends the
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first to record NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return result;
		}
		return null;
	}


	/**
	 * Tries to set status object variable and status Shared Pref
	 * @param playlistManagerStatus
	 */
	private void setStatus(PlaylistStatus playlistManagerStatus) {
		// The field is set first and then committed; commit writes synchronously, so readStatus
		// sees the new value once this returns.
		this.status = playlistManagerStatus;
		SharedPreferences prefs = getSharedPreferences("com.nordeto.tygamusicofalbum.Audio472459.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs!=null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor!=null) {
				prefsEditor.putString("STATUS",playlistManagerStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS comes from the current status field, so setStatus must be called before this
	 * for the broadcast to carry the right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		// sending broadcast
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId!=null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);

	}
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The replacement loader wraps the playlist being saved; because status is SAVING,
			// onDestroy leaves this store running so the write can finish.
			store = new Playlist.PlaylistLoader(playlist);
			if (store==null) {
				return;
			} else {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
	
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename,null);
				}
			}
		}
	}

	/**
	 * onStartCommand runs on the main thread as each intent arrives, even while onHandleIntent is
	 * still working. A cancel sets the flag, cancels the store and expander, and calls stopSelf,
	 * which leads to onDestroy. In IntentService, onDestroy quits the worker looper, so intents
	 * still queued are dropped. The cancel intent itself is still passed to super, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel request stops running work at once, before queued intents are handled
		if (intent!=null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store!=null) {
					store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander!=null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
