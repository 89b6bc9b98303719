/*
 * Loads a playlist from a file, expands the current playlist with tracks taken from string-array
 * resources, and saves it, reporting each outcome through local broadcasts. The IntentService
 * handles queued intents one at a time on its worker thread in onHandleIntent. onStartCommand runs
 * on the main thread before each intent is queued, so a cancel intent can flag the loader, the
 * expander and the service while a long operation is still running. The resulting playlist is kept
 * in a static field shared with other package code. Each status change is stored both in a field
 * and in SharedPreferences, so the static readers can query it without a service instance.
 */
package com.nordeto.tygamusicofalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472455_PlaylistManager extends IntentService {
	
	// --- actions ---
	public static String getActionPrefix() {
		return "com.nordeto.tygamusicofalbum.Audio472455.PlaylistManager.";
	}

	/**
	 * Extra keys use a different prefix from actions and broadcasts, without the Audio472455
	 * segment, so senders must build keys through this method and not through getActionPrefix.
	 */
	private static String getExtraPrefix() {
		return "com.nordeto.tygamusicofalbum.PlaylistManager.extra.";
	}

	/**
	 * Action to load a playlist.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	/**
	 * Action to expand a playlist.
	 */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	/**
	 * Action to save a playlist.
	 */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	/**
	 * Action to cancel a lengthy operation (load/expand/save).
	 */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// when a playlist is successfully loaded
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	// when a playlist is not loaded
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	// when a playlist is successfully expanded
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Sent only by savePlaylist after a successful save, and it carries just the filename.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	// when an operation encounters an error
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	// --- extras ---
	
	private static final String EXTRA_FILENAME = getExtraPrefix() + "FILENAME";
	/**
	 * Read only by the expand branch, and it takes effect only when the filename extra is not the
	 * empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = getExtraPrefix() + "SAVE_AFTER_EXPANDING";
	/**
	 * Zero or a negative value turns off the age check in loadPlaylist; when the extra is absent,
	 * one day is used.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = getExtraPrefix() + "MAX_AGE_MILLISECS";
	/**
	 * Broadcasts fill this with the id of the loaded or expanded playlist.
	 */
	private static final String EXTRA_PLAYLIST_ID = getExtraPrefix() + "PLAYLIST_ID";
	// name of the current status when an operation fails
	private static final String EXTRA_STATUS = getExtraPrefix() + "STATUS";
	// IDs for resource arrays:
	private static final String EXTRA_FILES_RES_ID = getExtraPrefix() + "FILES_RES_ID";
	/**
	 * Like the other resource-id extras, this defaults to 0 when absent and is passed directly to
	 * Resources.getStringArray.
	 */
	private static final String EXTRA_TITLES_RES_ID = getExtraPrefix() + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = getExtraPrefix() + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = getExtraPrefix() + "TRACK_TYPES_RES_ID";
	
	// --- cache keys ---
	
	private static final String CAC_STATUS = "STATUS";
	
	// --- other constants ---
	private static final long MILLISECS_PER_DAY = /* hrs/day */24 * /* mins/hr */60 * /* secs/min */60 * /* msecs/sec */1000; // 24*60*60*1000 = 86,400,000
	/**
	 * Applies only to load intents that lack the max-age extra; createLoadIntent always sets 0, so
	 * its intents accept a file of any age.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = MILLISECS_PER_DAY;
	
	// --- extra helpers ---

	static Intent createLoadIntent(Context context, String filename) {

		// Explicit intent aimed at this service with no data URI; the caller still has to start
		// it.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio472455_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);

		// set to allow stale version
		long maxAgeMillisecs = 0;
		// Since 0 is not greater than 0, loadPlaylist skips the age test and accepts any
		// timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);

		return intent;
	}

	// -------------------------------------------------------------------------------------------
	// static
	// -------------------------------------------------------------------------------------------

	// the current playlist (including expansions)
	private static Playlist currentPlaylist;
	
	// --- misc methods ---

	/*package*/ static void setCurrentPlaylist(Playlist p) {
		// Written on the worker thread after a successful load or expansion, and by package
		// callers; the expand and save branches read it as their input.
		currentPlaylist = p;
	}

	private static String getKeyPrefix() {
		return ("com.nordeto.tygamusicofalbum.Audio472455.PlaylistManager");
	}

	/**
	 * The same private preferences file is used by setStatus and readStatus, so the last status
	 * outlives the service instance.
	 */
	private static SharedPreferences getCache(ContextWrapper context) {
		SharedPreferences cache = context.getSharedPreferences(getKeyPrefix(), Context.MODE_PRIVATE);
		return cache;
	}

	/*package*/ static PlaylistStatus readStatus(ContextWrapper context) {
		// Stays UNKNOWN if nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences cache = getCache(context);

		if (cache != null) {
			if (cache.contains(CAC_STATUS)) {
				String statusString = cache.getString(CAC_STATUS, PlaylistStatus.UNKNOWN.name());
				// valueOf accepts only exact constant names; setStatus writes only status.name(),
				// so values this class stores always parse.
				status = PlaylistStatus.valueOf(statusString);
			}
		}

		return status;
	}

	/*package*/ static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// Reads the persisted status, not the instance field, so it works from static callers with
		// any ContextWrapper.
		boolean isLoadingOrExpanding = ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
		return isLoadingOrExpanding;
	}

	/*package*/ static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		boolean isExpanding = (status == PlaylistStatus.EXPANDING);
		return isExpanding;
	}

	/*package*/ static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		boolean result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		return result;
	}
	
	/*package*/ static Playlist getCurrentPlaylist() {
		// Null until a load or expansion succeeds or setCurrentPlaylist is called.
		return currentPlaylist;
	}
	
	
	
	
	
	// -------------------------------------------------------------------------------------------
	// constructors
	// -------------------------------------------------------------------------------------------
	
	public Audio472455_PlaylistManager() {
		// Name given to the worker thread.
		super("Audio472455_PlaylistManager");
	}

	
	
	
	// -------------------------------------------------------------------------------------------
	// instance
	// -------------------------------------------------------------------------------------------
	
	// the manager of broadcast messages
	private LocalBroadcastManager broadcastManager;
	
	// the loader (created for each load or save)
	private volatile Playlist.PlaylistLoader playlistLoader;	
	
	// the expander (created for each expansion)
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	// the current status of the manager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// true if an operation in progress has been cancelled
	private volatile boolean cancelled;
	

	
	
	// -------------------------------------------------------------------------------------------
	// overrides
	// -------------------------------------------------------------------------------------------
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts go only to receivers registered in this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// a save in progress is left to finish
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		// The expander is cancelled whatever the status, including while a save that follows an
		// expansion is in progress.
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		String filename = null;

		if (intent != null) {
			String action = intent.getAction();

			// LOADING is written before the filename is validated, so static readers see the
			// operation as soon as it starts.
			if (ACTION_LOAD.equals(action)) {
				
				// saved in cache
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				// A null or empty filename ends the load with ERROR_LOADING before any loader is
				// created.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, but leaves
				// LOADING when the loader was cancelled.
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

				// Set by onStartCommand on the main thread; the loader state is checked separately
				// because onDestroy can cancel the loader without setting this flag.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if ((playlistLoader != null) && playlistLoader.isCancelled()) {
					// cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// The expander field persists from an earlier expansion handled by this instance,
				// so its cancelled state also ends a load here.
				if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					// cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// check the result of loading the playlist
				if (loadedPlaylist == null) {
					// an error
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());// the status left by the load attempt, not only the failed states
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					if (loadedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only on success; a stale or failed load
						// keeps the previous one.
						Audio472455_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				
				// end ACTION_LOAD	
			} else if (ACTION_EXPAND.equals(action)) {
				
				// saved in cache
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from the shared playlist, so a successful load or a
				// setCurrentPlaylist call has to come first.
				Playlist playlist = Audio472455_PlaylistManager.currentPlaylist;
				
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String playlistId = playlist.id;

				// input parameters from the intent
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test. With the flag set, savePlaylist then receives
				// null and reports ERROR_SAVING after the expanded broadcast has been sent.
				boolean savePlaylistAfterExpandingFlag = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// expand playlist
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					Resources resources = this.getResources();
					if (resources != null) {
						// Stored in the field so onStartCommand or onDestroy can cancel it from
						// another thread while addTracks runs.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (playlistExpander != null) {
							// get arrays (may be large)
							String[] filesArray = resources.getStringArray(filesResId);
							String[] titlesArray = resources.getStringArray(titlesResId);
							String[] descriptionsArray = resources.getStringArray(descriptionsResId);
							String[] trackTypesArray = resources.getStringArray(trackTypesResId);
							
							// populate playlist expander
							Playlist.PlaylistExpander expander = playlistExpander;
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.category = playlist.category;
							expander.artwork = playlist.artwork;
							
							// expand playlist with arrays
							expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						}
					}
				}
				
				// Checked again because a cancel can arrive while addTracks or build is running.
				if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					// cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				// check the result of expanding the playlist
				if (expandedPlaylist != null) {
					
					// EXPANDED is stored before an optional save, which then overwrites it with
					// SAVING and then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);

					// The audio service is told about the expansion before receivers get the
					// broadcast.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio472455_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					if (savePlaylistAfterExpandingFlag) {
						// Saved to the intent's filename after the expanded broadcast has already
						// gone out.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Also reached when getResources returned null, because expandedPlaylist then
					// stays null.
					broadcastError(null, playlistId);
				}
				
				// end ACTION_EXPAND
			} else if (ACTION_SAVE.equals(action)) {
				
				// saved in cache
				setStatus(PlaylistStatus.SAVING);
				
				// Whatever playlist is current gets saved; a null one makes savePlaylist report
				// ERROR_SAVING.
				Playlist playlist = Audio472455_PlaylistManager.currentPlaylist;
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// save playlist
				savePlaylist(playlist, filename);
				
				// end ACTION_SAVE
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand(Intent, int, int)
			}
		}

	}
	
	/**
	 * Runs on the main thread for every startService call, before the intent is queued, so a
	 * cancel reaches an operation already running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// stop processes
				cancelled = true;

				if (playlistLoader != null) {
					// Writes the loader's state directly; loadPlaylist and onHandleIntent then see
					// isCancelled after load returns.
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// Stopping the service also triggers onDestroy, which cancels a loader or expander
				// that is still active.
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass, and onHandleIntent ignores it when
		// it arrives.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	
	
	
	// -------------------------------------------------------------------------------------------
	// service methods
	// -------------------------------------------------------------------------------------------

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		// operation (loading the playlist)
		Playlist playlist = null;

		// A new loader for each load, held in the field so cancel and onDestroy can reach it.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			PlaylistStatus errorStatus;
			try {
				// load playlist
				long millisecsBeforeLoading = System.currentTimeMillis();
				// A FileNotFoundException leads to NOT_FOUND, and any other IOException leads to
				// ERROR_LOADING, in the catch blocks below.
				playlistLoader.load(this, filename);
				// A cancel leaves the status for the caller to set. A timeout that is not a cancel
				// leads to a NOT_LOADED broadcast carrying ERROR_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// cancelled: status left unchanged
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// get the playlist
				long playlistAgeMillisecs = millisecsBeforeLoading - playlistLoader.timestamp;
				// A negative age means the timestamp is later than the start of loading; with a
				// positive maximum, that also counts as STALE.
				if ((maxAgeMillisecs > 0) && ((playlistAgeMillisecs < 0) || (playlistAgeMillisecs > maxAgeMillisecs))) {
					// only use the playlist if not too old
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// The audio service is notified here, before onHandleIntent sends the loaded
				// broadcast.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}

			setStatus(errorStatus);
		}

		return playlist;
	}
	
	private void setStatus(PlaylistStatus status) {
		
		// The field is what broadcastError and the NOT_LOADED broadcast report, so the status must
		// be set before they are called.
		this.status = status;

		// save
		SharedPreferences cache = getCache(this);
		if (cache != null) {
			SharedPreferences.Editor editor = cache.edit();
			if (editor != null) {
				editor.putString(CAC_STATUS, status.name());
				// commit writes synchronously on the worker thread, so the stored status is in
				// place before the next step or broadcast.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status at the time of the call, such as CANCELLED_LOADING or
		// ERROR_EXPANDING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null playlist, a null filename or an empty filename each fall through to ERROR_SAVING
		// and an error broadcast.
		if (playlist != null) {
			if (filename != null) {
				if (!"".equals(filename)) {
					
					setStatus(PlaylistStatus.SAVING);
					// Replaces the loader field. While status is SAVING, onDestroy leaves this
					// loader alone, but a cancel intent still marks it CANCELLED.
					playlistLoader = new Playlist.PlaylistLoader(playlist);
					if (playlistLoader == null) {
						return;
					}
					try {
						playlistLoader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						
						Intent intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_SAVED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intent);
						
						return;
					} catch (IOException e) {
						// After the trace is printed, control falls through to the error status
						// and broadcast below.
						e.printStackTrace();
					} 
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}
	
}
