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

/**
 * Handles one request at a time on the IntentService worker thread. The status is also stored in
 * the app preferences so the static checks work without an instance.
 */
public class Audio472457_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand() and onDestroy() read these on the main thread while the
	 * worker thread replaces them.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	private LocalBroadcastManager broadcastManager;


	/** A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread. */
	public Audio472457_PlaylistManager() {
		// This name is given to the worker thread.
		super("Audio472457_PlaylistManager");
	}

	/**
	 * Must end with "." because the preferences name is this prefix minus its last character.
	 */
	public static final String ACTION_PREFIX = "com.nordeto.tygamusicofalbum.Audio472457.PlaylistManager.";
	/** Action for loading a playlist from a file. */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/** Action for expanding the current playlist from resource arrays. */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String EXTRA_MAX_AGE_MILLISECS 		= "com.nordeto.tygamusicofalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID 			= "com.nordeto.tygamusicofalbum.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID 			= "com.nordeto.tygamusicofalbum.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID 	= "com.nordeto.tygamusicofalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID 	= "com.nordeto.tygamusicofalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING 	= "com.nordeto.tygamusicofalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS 				= "com.nordeto.tygamusicofalbum.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID 			= "com.nordeto.tygamusicofalbum.PlaylistManager.extra.PLAYLIST_ID";
	/** Name of the playlist file */
	public static final String EXTRA_FILENAME = "com.nordeto.tygamusicofalbum.PlaylistManager.extra.FILENAME";
	/** Broadcast when an operation fails or is cancelled */
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/** Broadcast when the playlist has been expanded */
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/** Broadcast when a playlist has been loaded from a file */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/** Broadcast when loading gave no usable playlist */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast when the playlist has been saved to a file */
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/** Current processing status */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** The most recently loaded or expanded playlist, shared with the main thread. */
	private static Playlist currentPlaylist = null;

	/** Set when a cancel request arrives; stops further work. */
	private volatile boolean cancelled = false;


	/** Builds a request to load the given playlist file, whatever its age. */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio472457_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check in loadPlaylist(), so any saved file is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/// Status checks, read from the app preferences.

	/** Get the last {@link PlaylistStatus} saved to the preferences, or UNKNOWN if none was saved. */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus readPlaylistStatus = PlaylistStatus.UNKNOWN;
		// Drops the trailing "." to get
		// "com.nordeto.tygamusicofalbum.Audio472457.PlaylistManager". It must match the name
		// used in setStatus().
		SharedPreferences settings = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			// valueOf() throws IllegalArgumentException if the stored text names no PlaylistStatus
			// constant, so renaming a constant breaks values already saved.
			readPlaylistStatus = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return readPlaylistStatus;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/** So the main thread can get at the current playlist. */
	/* package */static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** Replaces the current playlist. */
	/* package */static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/** Load the playlist in the given filename. This method is called
	 * from the {@link #onHandleIntent(android.content.Intent)} when {@link #ACTION_LOAD} is requested.
	 * @param filename Name of the playlist file
	 * @param maxAgeInMillisecs The age in milliseconds past which a saved playlist is considered
	 *        stale and not used. A saved time in the future also counts as stale. Zero or less
	 *        disables the check. */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Time is taken before the read, so the read's own duration does not add to the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// With a limit of 86400000 (one day), a file saved one hour ago has age 3600000
				// and is used. A saved time in the future gives a negative age and counts as
				// stale.
				long cachedAge = now - loader.timestamp;
				if (maxAgeInMillisecs <= 0L || (cachedAge >= 0L && cachedAge <= maxAgeInMillisecs)) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					// The saved playlist is too old
					setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException fileException) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/** Called once when the service is first created. */
	@Override
	public void onCreate() {
		super.onCreate();
		// Local broadcasts report loading, expanding and saving results
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/** Called once when the service is shut down. */
	@Override
	public void onDestroy() {
		// Cancel any loading or expanding still in progress
		if (status != PlaylistStatus.SAVING
			&& loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/** Callback for handling requests to load, expand and/or save playlists. */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before checking the filename so isLoadingOrExpanding() is true for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing the limit is one day: 24 * 60 * 60 * 1000 = 86400000
				// ms.
				long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);

				// Checked before the null test, so a cancel reports CANCELLED_LOADING even if a
				// playlist was read, and the current playlist is then left unchanged. The
				// cancelled flag is never cleared, so it also affects every later request in this
				// instance.
				if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist == null) {
					// No usable playlist was loaded
					final Intent loadIntent = new Intent();
					loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here can be STALE, NOT_FOUND or ERROR_LOADING.
					loadIntent.putExtra(EXTRA_STATUS, status.name());
					loadIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(loadIntent);
				}
				else if (playlist != null) {
					final Intent loadIntent = new Intent();
					loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast so receivers calling getCurrentPlaylist() see
					// the new playlist.
					currentPlaylist = playlist;
					loadIntent.putExtra(EXTRA_FILENAME, filename);
					loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = currentPlaylist;
				if (current != null) {
					// ID of the playlist before it is replaced by the expanded one
					String playlistId = current.id;

					// All four IDs must be passed. The default of 0 is not a valid resource ID,
					// and getStringArray() throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist() then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else if (current != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(current.id, current.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titleResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = current.description;
								expander.artist = current.artist;
								expander.genre = current.genre;
								expander.artwork = current.artwork;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation wins over a result, so an expand that was cancelled is never
					// published.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent expandIntent = new Intent();
							expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before sending, for the same reason as when loading.
							currentPlaylist = expandedPlaylist;
							expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandIntent);
						}

						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast. The status then moves on to
							// SAVING and ends at SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio472457_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the request arrives. A cancel handled in
		// onHandleIntent() would wait until the work it should stop had finished. The intent is
		// still queued by super and ignored there.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// Cancel any running load or expand
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/** Expected to be run in a separate thread to avoid locking up the UI. Called when the
	 * {@link #ACTION_SAVE} action is used in {@link #onHandleIntent(Intent)}.
	 * @param playlist If <code>null</code>, an error is broadcast
	 * @param filename If <code>null</code> or empty ("") string, an error is broadcast */
	private void savePlaylist(Playlist playlist, String filename) {
		// The expand path calls this directly, so both arguments are checked here too.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Set again because the expand path arrives here with the status still EXPANDED.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Tell subscribers this has saved
				final Intent saveIntent = new Intent();
				saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
				saveIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(saveIntent);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/** Stores the status in this instance and in the app's preferences so the static
	 * status checks can read it. */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit() writes synchronously. It is only called on the worker thread, so
				// blocking does not hold up the UI.
				editor.commit();
			}
		}
	}

	/** Notify all error listeners that the playlist operation is complete and
	 * of the error status */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status at call time, so callers must set the status before broadcasting.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
}
