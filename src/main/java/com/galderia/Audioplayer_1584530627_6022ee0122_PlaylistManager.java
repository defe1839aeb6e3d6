/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, recording each
 * status change in shared preferences so that other components can query it through the static
 * getStatus, isLoading, isSaving and isExpanding helpers. onHandleIntent dispatches on the action:
 * LOAD reads a playlist file subject to an age limit, EXPAND builds a fuller playlist from
 * string-array resources on top of the static currentPlaylist and may then save it, and SAVE
 * writes currentPlaylist to a file. Outcomes go out as local broadcasts carrying a file name, a
 * playlist id or a status name. CANCEL is intercepted in onStartCommand on the main thread, which
 * sets volatile flags and marks the in-flight file or builder as cancelled for the worker to
 * notice.
 */
package com.galderia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1584530627_6022ee0122_PlaylistManager extends IntentService {
   /**
    * Name of the private preferences file; the status is kept in it under the key "STATUS".
    */
   private static final String SHARED_PREF_NAME = "com.galderia.Audioplayer_1584530627_6022ee0122.PlaylistManager";
   /**
    * These fields are volatile because onStartCommand and onDestroy run on the main thread while
    * onHandleIntent runs on the worker thread; setStatus mirrors status into preferences.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private volatile Playlist.PlaylistFile playlistFile;
   private volatile Playlist.PlaylistBuilder playlistBuilder;
   /**
    * Set only by CANCEL and never cleared here, so any later LOAD or EXPAND handled by this
    * instance also ends as cancelled.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcastManager;
   /**
    * Static, so it outlives a single service instance; LOAD and EXPAND replace it on success,
    * while EXPAND and SAVE read it.
    */
   private static Playlist currentPlaylist = null;

   public Audioplayer_1584530627_6022ee0122_PlaylistManager() {
      super("Audioplayer_1584530627_6022ee0122_PlaylistManager");
   }

   /**
    * Passes a maximum age of 0, which turns off the age check in loadPlaylist; without the extra,
    * onHandleIntent would default to one day (86400000 ms).
    */
   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.galderia.Audioplayer_1584530627_6022ee0122.PlaylistManager.action.LOAD", null, context, Audioplayer_1584530627_6022ee0122_PlaylistManager.class);
      intent.putExtra("com.galderia.PlaylistManager.extra.FILENAME", fileName);
      intent.putExtra("com.galderia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns the parsed playlist or null, setting FRESH, STALE, NOT_FOUND or ERROR_LOADING along
    * the way. If the file reports itself cancelled, it returns null and leaves the status as
    * LOADING.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      Playlist result = null;
      this.playlistFile = new Playlist.PlaylistFile();
      if(this.playlistFile != null) {
         PlaylistStatus errorStatus;
         try {
            // The clock is read before loading, so time spent reading the file does not add to the
            // age.
            long now = System.currentTimeMillis();
            this.playlistFile.load(this, fileName);
            if(!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
               // For example, a timestamp two hours old gives an age of 7200000, which is within
               // 86400000, so the playlist is fresh; a timestamp in the future gives a negative
               // age.
               long age = now - this.playlistFile.timestamp;
               // a positive maximum age rejects playlists that are too old or dated in the future
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return result;
               }

               result = this.playlistFile.toPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
            } else if(this.playlistFile.hasFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return result;
         } catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
         } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
         }

         this.setStatus(errorStatus);
      }

      return result;
   }

   /**
    * Works from any context, including outside the service. It gives UNKNOWN when nothing has been
    * stored yet; a stored string that is not a PlaylistStatus name would make valueOf throw
    * IllegalArgumentException.
    */
   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = wrapper.getSharedPreferences(SHARED_PREF_NAME, 0);
      if(preferences != null && preferences.contains("STATUS")) {
         result = PlaylistStatus.valueOf(preferences.getString("STATUS", result.name()));
      }

      return result;
   }

   /**
    * Shared by every action and broadcast string used in this class.
    */
   public static String getActionPrefix() {
      return "com.galderia.Audioplayer_1584530627_6022ee0122.PlaylistManager.";
   }

   static void setPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist, or a null or empty file name, skips straight to ERROR_SAVING and an error
    * broadcast. Success sets SAVED and broadcasts PLAYLIST_SAVED; an IOException falls through to
    * the error path.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if(playlist != null && fileName != null && !"".equals(fileName)) {
         this.setStatus(PlaylistStatus.SAVING);

         try {
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            if(this.playlistFile == null) {
               return;
            }

            this.playlistFile.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(fileName);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, null);
   }

   /**
    * The STATUS extra comes from the current status field, so callers set the failure status
    * first, as every call here does.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.galderia.Audioplayer_1584530627_6022ee0122.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.galderia.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         intent.putExtra("com.galderia.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         intent.putExtra("com.galderia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   private void broadcastSaved(String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.galderia.Audioplayer_1584530627_6022ee0122.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.galderia.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(intent);
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      return getStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   /**
    * Keeps the in-memory field and the preferences copy in step so that static readers see the
    * same value.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      this.saveStatus("STATUS", newStatus);
   }

   static boolean isLoading(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      // EXPANDING counts as both loading and saving, so isLoading and isSaving are both true
      // during an expand.
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }

   /**
    * Mode 0 is MODE_PRIVATE; commit writes synchronously on the calling thread, mostly the worker
    * thread.
    */
   private void saveStatus(String key, PlaylistStatus value) {
      SharedPreferences preferences = this.getSharedPreferences(SHARED_PREF_NAME, 0);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString(key, value.name());
            editor.commit();
         }
      }

   }

   static Playlist getPlaylist() {
      return currentPlaylist;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Every broadcast this service sends goes through this manager, so only receivers inside the
      // app's process get them.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A file being written is left alone while the status is SAVING, so an in-progress save is
      // not cut short by shutdown.
      if(this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isReading() || this.playlistFile.isWriting())) {
         this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
      }

      if(this.playlistBuilder != null && (this.playlistBuilder.isStarted() || this.playlistBuilder.isRunning())) {
         this.playlistBuilder.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.galderia.Audioplayer_1584530627_6022ee0122.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.galderia.PlaylistManager.extra.FILENAME");
            // Falls back to one day when the extra is absent; createLoadIntent always sends 0,
            // which disables the check.
            long maxAgeMillis = intent.getLongExtra("com.galderia.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(fileName != null && !"".equals(fileName)) {
               Playlist loaded = this.loadPlaylist(fileName, maxAgeMillis);
               // A cancel from any of the three sources yields CANCELLED_LOADING and an error
               // broadcast, even if the playlist was read successfully.
               if(!this.cancelled && (this.playlistFile == null || !this.playlistFile.isCancelled()) && (this.playlistBuilder == null || !this.playlistBuilder.isCancelled())) {
                  if(loaded != null) {
                     // AudioService is told first, and only then is currentPlaylist replaced and
                     // PLAYLIST_LOADED broadcast with the playlist id.
                     AudioService.onPlaylistLoaded(loaded);
                     if(loaded != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.galderia.Audioplayer_1584530627_6022ee0122.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = loaded;
                        loadedIntent.putExtra("com.galderia.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("com.galderia.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                     }
                  } else {
                     Intent notLoadedIntent = new Intent();
                     notLoadedIntent.setAction("com.galderia.Audioplayer_1584530627_6022ee0122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                     // Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
                     notLoadedIntent.putExtra("com.galderia.PlaylistManager.extra.STATUS", this.status.name());
                     notLoadedIntent.putExtra("com.galderia.PlaylistManager.extra.FILENAME", fileName);
                     this.broadcastManager.sendBroadcast(notLoadedIntent);
                  }
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, null);
               }
            } else {
               // Reached when the file name is null or empty; no file is opened.
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
            }
         } else if("com.galderia.Audioplayer_1584530627_6022ee0122.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // EXPAND needs an existing playlist, set either by an earlier LOAD or through
            // setPlaylist.
            Playlist source = currentPlaylist;
            if(source == null) {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            } else {
               String playlistId = source.id;
               // A missing id leaves 0, which names no resource, so the matching getStringArray
               // call would throw Resources.NotFoundException; callers must supply all four ids.
               int filesResId = intent.getIntExtra("com.galderia.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.galderia.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.galderia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.galderia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String fileName = intent.getStringExtra("com.galderia.PlaylistManager.extra.FILENAME");
               boolean saveAfterExpanding;
               // A null file name passes this test, but savePlaylist then rejects it and reports
               // ERROR_SAVING.
               if(!"".equals(fileName) && intent.getBooleanExtra("com.galderia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                  saveAfterExpanding = true;
               } else {
                  saveAfterExpanding = false;
               }

               Playlist expanded;
               // Checked before any building starts, so an earlier CANCEL ends the expand at once
               // with the source playlist's id.
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, source.id);
                  expanded = null;
                  return;
               } else {
                  expanded = null;
                  if(source != null) {
                     Resources resources = this.getResources();
                     if(resources != null) {
                        // The new playlist keeps the source's id, name, description, image URL and
                        // category, and takes its tracks from the four resource arrays.
                        this.playlistBuilder = new Playlist.PlaylistBuilder(source.id, source.name);
                        if(this.playlistBuilder != null) {
                           String[] files = resources.getStringArray(filesResId);
                           String[] titles = resources.getStringArray(titlesResId);
                           String[] descriptions = resources.getStringArray(descriptionsResId);
                           String[] trackTypes = resources.getStringArray(trackTypesResId);
                           Playlist.PlaylistBuilder builder = this.playlistBuilder;
                           builder.description = source.description;
                           builder.imageUrl = source.imageUrl;
                           builder.category = source.category;
                           expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                     }
                  }
               }

               // Cancellation of the builder wins even if build() returned a playlist.
               if(this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
               } else if(expanded != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(expanded);
                  if(expanded != null) {
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction("com.galderia.Audioplayer_1584530627_6022ee0122.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory("android.intent.category.DEFAULT");
                     currentPlaylist = expanded;
                     expandedIntent.putExtra("com.galderia.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     this.broadcastManager.sendBroadcast(expandedIntent);
                  }

                  // The status then moves from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
                  if(saveAfterExpanding) {
                     this.savePlaylist(expanded, fileName);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }
            }
         } else if("com.galderia.Audioplayer_1584530627_6022ee0122.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // A null currentPlaylist or a missing file name ends as ERROR_SAVING.
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.galderia.PlaylistManager.extra.FILENAME"));
         } else if("com.galderia.Audioplayer_1584530627_6022ee0122.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // onStartCommand runs on the main thread, so the cancel reaches a worker that is still busy.
      // The CANCEL intent is still queued through super and is ignored when handled. stopSelf
      // leads to onDestroy, which repeats the cancellation for any file still reading or writing.
      if(intent != null && "com.galderia.Audioplayer_1584530627_6022ee0122.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.playlistFile != null) {
            this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
         }

         if(this.playlistBuilder != null) {
            this.playlistBuilder.cancel();
         }

         this.stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
