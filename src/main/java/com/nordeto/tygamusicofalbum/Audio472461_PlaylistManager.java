/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reporting each
 * outcome both by local broadcast and by a status persisted in SharedPreferences. onHandleIntent
 * dispatches on the intent action. A load reads a tracks file through Playlist.PlaylistLoader and
 * checks its age, and an expand adds tracks from string-array resources to the static current
 * playlist through Playlist.PlaylistExpander, optionally followed by a save. A save writes the
 * current playlist to a file. Cancellation arrives through onStartCommand on the main thread,
 * which sets flags and loader or expander state that the worker checks after each step.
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

public class Audio472461_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.nordeto.tygamusicofalbum.Audio472461.PlaylistManager.";
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String EXTRA_PREFIX = "com.nordeto.tygamusicofalbum.PlaylistManager.";
	
	public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND_CURRENT_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
		
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	//Shared Pref
	private static final String PREFS_NAME = "com.nordeto.tygamusicofalbum.Audio472461.PlaylistManager";
	private static final String APREFS_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives any one service instance. Successful loads, expands and
	 * setCurrentPlaylist write it, and the expand and save actions read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the last value setStatus persisted; error and NOT_LOADED broadcasts send its name.
	 * Volatile because onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	/**
	 * These three are volatile because the worker thread assigns them while onStartCommand and
	 * onDestroy read or change them on the main thread. Once cancelled is set, nothing here clears
	 * it for the life of this instance.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	/**
	 * Assigned in onCreate, which runs before any intent is handled, so savePlaylist and
	 * broadcastError can use it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Audio472461_PlaylistManager() {
		super("Audio472461_PlaylistManager");
	}
	
	/**
	 * Returns an intent set up to load a playlist in this Service.
	 * 
	 * Callers should note that this does not actually start the Service
	 * or load the playlist. They need to call startService.
	 * 
	 * If desired, the caller can add further extras to the Intent to set things
	 * like maxAge.
	 */
	static Intent buildLoadIntent(Context context, String tracksFileName) {
		Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio472461_PlaylistManager.class);
		// The 0L max age below makes loadPlaylist skip its age check; without that extra,
		// onHandleIntent falls back to one day.
		i.putExtra(EXTRA_FILENAME, tracksFileName);
		//Always load fresh by default.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns null whenever no usable playlist results. A cancelled load leaves the status
	 * untouched, a failed one sets ERROR_LOADING, a stale one sets STALE, and a missing file sets
	 * NOT_FOUND. AudioService is reset only when a playlist is accepted as FRESH.
	 */
	private Playlist loadPlaylist(String tracksFileName, long maxAgeMilliSecs) {
		// A cancelled load matches neither branch, so it returns null without changing status;
		// onHandleIntent detects the cancel through fileLoader.isCancelled().
		Playlist playlist = null;
		fileLoader = new Playlist.PlaylistLoader();
		if(fileLoader != null) {
			try {				
				// Age is measured from the start of the load. For example, with maxAge 86,400,000
				// (one day) and a file stamped 90,000,000 ms earlier, dataAge exceeds maxAge and
				// the result is STALE with null. A timestamp in the future gives a negative age
				// and is also stale.
				long loadStartTime = System.currentTimeMillis();					
				fileLoader.load(this, tracksFileName);				
				if(!(fileLoader.isCancelled() || fileLoader.hasFailed())) {
					long dataAge = loadStartTime - fileLoader.timestamp;
					//Too old?
					if(maxAgeMilliSecs > 0L
							&& (dataAge < 0L || dataAge > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else {
						playlist = fileLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent sends the LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}				
				else if(fileLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException fe) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}				
		}
		return playlist;
	}

	/** Retrieves the status associated with the last save/load/expand operation. */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// A key that was never written gives UNKNOWN.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(statusPrefs != null) {
			if(statusPrefs.contains(APREFS_STATUS)) {
				String strStatus = statusPrefs.getString(APREFS_STATUS, PlaylistStatus.UNKNOWN.name());
				// valueOf throws if the stored string is not a constant name; setStatus only ever
				// writes name() values.
				result = PlaylistStatus.valueOf(strStatus);
			}
		} 
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/** Sets a (potentially) new playlist as the current one. */
	static void setCurrentPlaylist(Playlist playlist) {
		// This only replaces the reference: no broadcast is sent and AudioService is not told.
		Audio472461_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String tracksFileName) {
		// Starts true so every path that misses a successful save (null playlist, null or empty
		// name, IOException) ends in ERROR_SAVING plus an error broadcast.
		boolean error = true;
		if(playlist != null && tracksFileName != null && !"".equals(tracksFileName)) {					
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field, so onDestroy sees this loader, though it leaves it alone
			// while status is SAVING.
			fileLoader = new Playlist.PlaylistLoader(playlist);		
			if(fileLoader != null) {
				try {
					fileLoader.save(this, tracksFileName);
					setStatus(PlaylistStatus.SAVED);
					error = false;
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, tracksFileName);		
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if(error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(tracksFileName, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		// commit() writes synchronously, so by the time any broadcast that follows goes out,
		// readStatus in another component sees the new value.
		this.status = status;
		SharedPreferences statusPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(statusPrefs != null) {
			SharedPreferences.Editor statusEditor = statusPrefs.edit();
			if(statusEditor != null) {
				String strStatus = status.name();
				statusEditor.putString(APREFS_STATUS, strStatus);
				statusEditor.commit();
			}
		}
	}

	private void broadcastError(String tracksFileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status travels as the error detail, so each caller sets the specific failure
		// status before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(tracksFileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, tracksFileName);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}			
		broadcastManager.sendBroadcast(broadcastIntent);
	}
		
	static Playlist getCurrentPlaylist() {
		return Audio472461_PlaylistManager.currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		// These helpers read the persisted status rather than the field, so they work from any
		// component without a reference to the service.
		PlaylistStatus playlistStatus = Audio472461_PlaylistManager.readStatus(context);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = Audio472461_PlaylistManager.readStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = Audio472461_PlaylistManager.readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	//Service Lifecycle callbacks.
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {									
		String action;
		// This runs on the main thread as soon as the intent arrives, so a cancel takes effect
		// while the worker is still busy with an earlier intent.
		if(intent != null) {
			action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;						
				if(fileLoader != null) {
					// Setting the loader state directly lets an in-progress load or save observe
					// the cancel.
					fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}		
		// The cancel intent is still queued here; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish; only loading or saving loaders are cancelled,
		// and only when status is not SAVING.
		if(status != PlaylistStatus.SAVING && fileLoader != null) {			
			//Treat "saving" as an exception - we want that to finish.
			if(fileLoader.isLoading() || fileLoader.isSaving()) {
				fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// Only an expander that is pending or running is cancelled.
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();			
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			Playlist playlist = null;
			Intent broadcastIntent;
			String playlistId;
			String tracksFileName;
			boolean error;
			
			if (ACTION_LOAD_PLAYLIST.equals(action)) {	
				setStatus(PlaylistStatus.LOADING);
				tracksFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; buildLoadIntent supplies 0
				// instead.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				error = true;
				
				// A null or empty name skips loading and leaves error true, which ends in
				// ERROR_LOADING.
				if(tracksFileName != null && !"".equals(tracksFileName)) {					
					playlist = loadPlaylist(tracksFileName, maxAgeMilliSecs);
								
					//Refuse to accept interrupted loads.
					if(!cancelled && 
							(fileLoader == null || !fileLoader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						// Any cancel signal, whether the flag, the loader or a leftover expander,
						// discards the result as CANCELLED_LOADING.
						error = false;
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(tracksFileName, null);
						return;
					}
				}
				
				// With error false but a null playlist, loadPlaylist has already set STALE,
				// NOT_FOUND or ERROR_LOADING, and the NOT_LOADED broadcast carries that status.
				if(!error) {
					if(playlist != null) {
						error = false;
						
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static field is set before the broadcast, so receivers calling
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;							
						broadcastIntent.putExtra(EXTRA_FILENAME, tracksFileName);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);		
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, tracksFileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(tracksFileName, null);
				}
			} 
			else if (ACTION_EXPAND_CURRENT_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = Audio472461_PlaylistManager.currentPlaylist;
				if(playlist != null) {
					playlistId = playlist.id;
					Playlist modifiedPlaylist = null;						
	    			// A missing extra gives 0, which is not a valid resource id, so getStringArray
	    			// would throw Resources.NotFoundException.
	    			int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    			int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    			int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    			
	    			tracksFileName = intent.getStringExtra(EXTRA_FILENAME);
	    			// A null name passes the empty check; savePlaylist then rejects it and reports
	    			// ERROR_SAVING.
	    			boolean saveAfterExpanding = 
	    					!"".equals(tracksFileName) 
	    					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if(playlist != null) {
						final Resources res = getResources();
						if(res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if(expander != null) {												
				    			String[] fileNames = res.getStringArray(filesId);
				    			String[] titles = res.getStringArray(titlesId);
				    			String[] descs = res.getStringArray(descsId);
				    			String[] types = res.getStringArray(typesId);	    			
				    			
				    			//Set Playlist-level properties on the expander 
				    			//so returned playlist has them.  
				    			expander.description = playlist.description;    			
				    			expander.album = playlist.album;
				    			expander.artist = playlist.artist;
				    			expander.artwork = playlist.artwork;    			
				    			
				    			// build() runs after the playlist-level fields are copied, so the
				    			// new playlist keeps them.
				    			modifiedPlaylist = expander.addTracks(fileNames, titles, descs, types).build();
							}												
						}						
					}				
					// Cancellation is checked after building, so a cancelled expansion is
					// discarded even if it produced a playlist.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if(modifiedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the expanded playlist before the static field
						// changes and the EXPANDED broadcast goes out.
						AudioService.onPlaylistExpanded(modifiedPlaylist);
						
						playlist = modifiedPlaylist;
						
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					
						if(saveAfterExpanding) {
							// With a chained save, status moves from EXPANDED to SAVING, then to
							// SAVED or ERROR_SAVING, and a second broadcast follows.
							savePlaylist(playlist, tracksFileName);
						} 
						//else we're done processing this intent.
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}					
				}
				else {
					// No current playlist to expand, so the error broadcast carries neither
					// filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				playlist = Audio472461_PlaylistManager.currentPlaylist;
				tracksFileName = intent.getStringExtra(EXTRA_FILENAME);
				
				// A null current playlist or filename ends in ERROR_SAVING inside savePlaylist,
				// after SAVING was set here.
				savePlaylist(playlist, tracksFileName);					
			}
			else if(ACTION_CANCEL.equals(action)) {
				//Cancelling is handled in onStartCommand.
			}
		}
	}	
	
}
