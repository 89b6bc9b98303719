/*
 * A queued background service that loads, expands and saves a playlist; each request arrives as an
 * Intent action and is handled in turn on the IntentService worker thread. Progress is kept both
 * in the status field and in a private preferences file, so other components can poll it through
 * the static readers without binding. Results go out as local broadcasts. The latest loaded or
 * expanded playlist is parked in a static field that receivers fetch with getSharedPlaylist.
 * CANCEL is handled apart: onStartCommand deals with it on the main thread, flagging the current
 * loader and expander and then stopping the service.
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

public class Audio471013_PlaylistManager extends IntentService {
   /**
    * These fields are volatile because onStartCommand and onDestroy run on the main thread while
    * onHandleIntent runs on the worker, and both sides touch status, loader, expander and
    * cancelled.
    */
   private volatile PlaylistStatus status;
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
    * instance.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Static, so it outlives the service instance. Each successful load or expand overwrites it,
    * and EXPAND and SAVE read it as their input.
    */
   private static Playlist sharedPlaylist;

   public Audio471013_PlaylistManager() {
      super("Audio471013_PlaylistManager");

      status = PlaylistStatus.UNKNOWN;
   }
   
   /**
    * Reads the status persisted by setStatus and returns UNKNOWN when nothing is stored. A stored
    * name that matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = wrapper.getSharedPreferences("com.nordeto.tygamusicofalbum.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
      if(prefs != null) {
         if(prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
         } else {
            result = PlaylistStatus.UNKNOWN;
         }
      } else {
         result = PlaylistStatus.UNKNOWN;
      }
      return result;
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      return readStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }

   /**
    * Builds a LOAD request with a max age of 0, which loadPlaylist treats as accepting a saved
    * playlist of any age; without this extra, onHandleIntent would default to one day.
    */
   static Intent loadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.nordeto.tygamusicofalbum.Audio471013.PlaylistManager.action.LOAD", null, context, Audio471013_PlaylistManager.class);
      intent.putExtra("com.nordeto.tygamusicofalbum.PlaylistManager.extra.FILENAME", fileName);
      intent.putExtra("com.nordeto.tygamusicofalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   static Playlist getSharedPlaylist() {
      return sharedPlaylist;
   }

   static void setSharedPlaylist(Playlist playlist) {
      sharedPlaylist = playlist;
   }

   public static String getPrefix() {
      return "com.nordeto.tygamusicofalbum.Audio471013.PlaylistManager.";
   }

   /**
    * Updates the in-memory status and persists it with commit, which writes synchronously, so a
    * receiver of a broadcast sent afterwards already sees the new value through readStatus.
    */
   private void setStatus(PlaylistStatus newStatus) {
      status = newStatus;
      SharedPreferences prefs = this.getSharedPreferences("com.nordeto.tygamusicofalbum.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
   }

   /**
    * A running load is marked cancelled unless a save is under way, because savePlaylist reuses
    * the loader field for the save. A running or pending expander is cancelled as well.
    */
   @Override
   public void onDestroy() {
      if(status != PlaylistStatus.SAVING && loader != null && loader.isLoading()) {
         loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }

      if(expander != null && (expander.isRunning() || expander.isPending())) {
         expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.nordeto.tygamusicofalbum.Audio471013.PlaylistManager.action.LOAD".equals(action)) {
            Playlist playlist = null;
            // LOADING is persisted before the extras are read, so pollers see the request even if
            // it fails at once.
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.nordeto.tygamusicofalbum.PlaylistManager.extra.FILENAME");
            // A request without a max age accepts saved playlists up to one day old.
            long maxAge = intent.getLongExtra("com.nordeto.tygamusicofalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(fileName != null && !"".equals(fileName)) {
               playlist = this.loadPlaylist(fileName, maxAge);
               // Cancellation is checked after the load returns and wins over any result, even a
               // playlist this request already loaded.
               if(cancelled || loader != null && loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, null);
               } else if(playlist != null) {
                  if(playlist != null) {
                     Intent loaded = new Intent();
                     loaded.setAction("com.nordeto.tygamusicofalbum.Audio471013.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     loaded.addCategory("android.intent.category.DEFAULT");
                     // The shared playlist is set before the broadcast so that receivers can fetch
                     // it at once through getSharedPlaylist.
                     sharedPlaylist = playlist;
                     loaded.putExtra("com.nordeto.tygamusicofalbum.PlaylistManager.extra.FILENAME", fileName);
                     loaded.putExtra("com.nordeto.tygamusicofalbum.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     this.localBroadcastManager.sendBroadcast(loaded);
                  }
               } else {
                  Intent notLoaded = new Intent();
                  notLoaded.setAction("com.nordeto.tygamusicofalbum.Audio471013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  notLoaded.addCategory("android.intent.category.DEFAULT");
                  // Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                  notLoaded.putExtra("com.nordeto.tygamusicofalbum.PlaylistManager.extra.STATUS", status.name());
                  notLoaded.putExtra("com.nordeto.tygamusicofalbum.PlaylistManager.extra.FILENAME", fileName);
                  this.localBroadcastManager.sendBroadcast(notLoaded);
               }
            } else {
               // A null or empty file name is rejected without touching storage.
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
            }
         } else if("com.nordeto.tygamusicofalbum.Audio471013.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on whatever a LOAD or an earlier EXPAND left in sharedPlaylist. With
            // none, it ends in ERROR_EXPANDING and a broadcast carrying no ids.
            Playlist source = sharedPlaylist;
            if(source != null) {
               String sourceId = source.id;
               // Each id names a string array resource, and the four arrays are handed to
               // addTracks together.
               int filesResId = intent.getIntExtra("com.nordeto.tygamusicofalbum.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.nordeto.tygamusicofalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.nordeto.tygamusicofalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.nordeto.tygamusicofalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String fileName = intent.getStringExtra("com.nordeto.tygamusicofalbum.PlaylistManager.extra.FILENAME");
               boolean saveAfterExpanding;
               // Saving needs both the flag and a file name. A null name passes this test, and
               // savePlaylist then ends in ERROR_SAVING.
               if(!"".equals(fileName) && intent.getBooleanExtra("com.nordeto.tygamusicofalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                  saveAfterExpanding = true;
               } else {
                  saveAfterExpanding = false;
               }

               Playlist expanded;
               // A CANCEL that arrived before this request got its turn stops it before any
               // expander is built.
               if(cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, source.id);
                  return;
               } else if(source != null) {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                     if(this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The new expander keeps the source id and title and copies description,
                        // artwork, sort order and flags, so only the track list differs.
                        Playlist.PlaylistExpander currentExpander = this.expander;
                        currentExpander.description = source.description;
                        currentExpander.artwork = source.artwork;
                        currentExpander.sortOrder = source.sortOrder;
                        currentExpander.flags = source.flags;
                        expanded = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
                     } else {
                        expanded = null;
                     }
                  } else {
                     expanded = null;
                  }
               } else {
                  expanded = null;
               }

               // Cancellation during addTracks or build is reported even if build returned a
               // playlist.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, sourceId);
               } else if(expanded != null) {
                  // Status becomes EXPANDED before the audio service is told and the broadcast is
                  // sent. A save that follows moves it on to SAVING and then to SAVED or
                  // ERROR_SAVING.
                  this.setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(expanded);
                  if(expanded != null) {
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction("com.nordeto.tygamusicofalbum.Audio471013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory("android.intent.category.DEFAULT");
                     sharedPlaylist = expanded;
                     expandedIntent.putExtra("com.nordeto.tygamusicofalbum.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     localBroadcastManager.sendBroadcast(expandedIntent);
                  }

                  if(saveAfterExpanding) {
                     this.savePlaylist(expanded, fileName);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, sourceId);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         } else if("com.nordeto.tygamusicofalbum.Audio471013.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves the current shared playlist; if there is none, savePlaylist reports
            // ERROR_SAVING.
            this.savePlaylist(sharedPlaylist, intent.getStringExtra("com.nordeto.tygamusicofalbum.PlaylistManager.extra.FILENAME"));
         } else if("com.nordeto.tygamusicofalbum.Audio471013.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
         }
      }

   }

   /**
    * Runs on the main thread as each intent arrives, before the worker reaches it, so CANCEL takes
    * effect while an earlier request is still running. The CANCEL intent is still queued by super
    * and then does nothing in onHandleIntent.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.nordeto.tygamusicofalbum.Audio471013.PlaylistManager.action.CANCEL".equals(action)) {
            this.cancelled = true;
            if(this.loader != null) {
               this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if(this.expander != null) {
               this.expander.cancel();
            }

            // stopSelf without a start id stops the service even while later requests are still
            // queued.
            this.stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * Returns the playlist only when it loads and is fresh enough; any other outcome returns null.
    * The reason is left in status: ERROR_LOADING for a failed load or an IOException, NOT_FOUND
    * for a missing file, and STALE for an old one. A cancelled load leaves LOADING for the caller
    * to replace.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      Playlist.PlaylistLoader newLoader = new Playlist.PlaylistLoader();
      this.loader = newLoader;
      if(this.loader != null) {
         Playlist playlist = null;

         PlaylistStatus result;
         try {
            // The clock is read before loading, so age runs from the saved timestamp to the start
            // of this request.
            long age = System.currentTimeMillis();
            this.loader.load(this, fileName);
            if(this.loader.isCancelled() || this.loader.hasFailed()) {
               if(this.loader.hasFailed()) {
                  this.setStatus(PlaylistStatus.ERROR_LOADING);
               }
               return playlist;
            }

            // Example: a start time of 90,000,000 ms and a saved timestamp of 10,000,000 give an
            // age of 80,000,000, which is within the one-day default of 86,400,000. A timestamp
            // later than the start gives a negative age, which is rejected unless the max age is
            // non-positive.
            age -= this.loader.timestamp;
            // a non-positive max age accepts a saved playlist of any age
            if(maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis) {
               playlist = this.loader.getPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               AudioService.onPlaylistLoaded(playlist);
               return playlist;
            }

            result = PlaylistStatus.STALE;
            this.setStatus(result);
         } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // be reported as NOT_FOUND.
            result = PlaylistStatus.NOT_FOUND;
            this.setStatus(result);
            return playlist;
         } catch (IOException e) {
            e.printStackTrace();
            result = PlaylistStatus.ERROR_LOADING;
            this.setStatus(result);
            return playlist;
         }
      }

      return null;
   }

   /**
    * Replaces the loader field with one that wraps the playlist. A null playlist, a null or empty
    * file name, or an IOException all fall through to ERROR_SAVING and an error broadcast.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if(playlist != null && fileName != null && !"".equals(fileName)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.loader = new Playlist.PlaylistLoader(playlist);
         if(this.loader == null) {
            return;
         }
         try {
            this.loader.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            Intent saved = new Intent();
            saved.setAction("com.nordeto.tygamusicofalbum.Audio471013.PlaylistManager.broadcast.PLAYLIST_SAVED");
            saved.addCategory("android.intent.category.DEFAULT");
            saved.putExtra("com.nordeto.tygamusicofalbum.PlaylistManager.extra.FILENAME", fileName);
            this.localBroadcastManager.sendBroadcast(saved);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, null);
   }

   /**
    * Sends the current status field, so callers must set the failure status first. The file name
    * and playlist id are added only when they are non-null.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent error = new Intent();
      error.setAction("com.nordeto.tygamusicofalbum.Audio471013.PlaylistManager.broadcast.ERROR");
      error.addCategory("android.intent.category.DEFAULT");
      error.putExtra("com.nordeto.tygamusicofalbum.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         error.putExtra("com.nordeto.tygamusicofalbum.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         error.putExtra("com.nordeto.tygamusicofalbum.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.localBroadcastManager.sendBroadcast(error);
   }
}
