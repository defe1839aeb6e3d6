/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND rebuilds the loaded playlist from four string-array
 * resources, and SAVE writes the loaded playlist to a file. The loaded playlist sits in a static
 * field shared by every instance and by callers of getLoadedPlaylist, so EXPAND and SAVE work on
 * whatever an earlier LOAD, EXPAND or setLoadedPlaylist left there. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, which lets the static
 * isLoading, isSaving and isExpanding answer without a running service. Results go out as local
 * broadcasts whose extras carry the filename, playlist id or status name. CANCEL is acted on in
 * onStartCommand on the main thread, ahead of the queue, by flagging and cancelling the shared
 * loader and expander.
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

public class Audio627978_PlaylistManager extends IntentService {

  private static final String ACTION_PREFIX =
      "com.galderia.Audio627978.PlaylistManager.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
  private static final String ACTION_PLAYLIST_LOADED =
      BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED =
      BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED =
      BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
  private static final String ACTION_PLAYLIST_NOT_LOADED =
      BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_ERROR =
      BROADCAST_ACTION_PREFIX + "ERROR";

  private static final String EXTRA_PREFIX =
      "com.galderia.PlaylistManager.extra.";
  private static final String EXTRA_FILENAME =
      EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_PLAYLIST_ID =
      EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_STATUS =
      EXTRA_PREFIX + "STATUS";
  private static final String EXTRA_MAX_AGE_MILLISECS =
      EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID =
      EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
      EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  private static final String STATUS_PREF_FILE =
      "com.galderia.Audio627978.PlaylistManager";
  private static final String STATUS_PREF_KEY = "STATUS";
  /**
   * Mirrors the value last written by setStatus; broadcastError and the NOT_LOADED broadcast read
   * it, so the status must be set before those calls.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private LocalBroadcastManager broadcastManager;

  /**
   * Holds the reader or writer of the current job so that onStartCommand and onDestroy, on another
   * thread, can mark it CANCELLED; savePlaylist replaces it too.
   */
  private volatile Playlist.PlaylistFile loader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Set only by a CANCEL intent; the LOAD path checks it after the read and the EXPAND path checks
   * it before building.
   */
  private volatile boolean cancelled;

  /**
   * Static, so it outlives each service instance; LOAD and EXPAND replace it on success, and
   * EXPAND and SAVE start from it.
   */
  private static Playlist loadedPlaylist;

  /**
   * Falls back to UNKNOWN when no status was ever stored; a stored string that is not a
   * PlaylistStatus name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper cw) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = cw.getSharedPreferences(STATUS_PREF_FILE,
                                                      ContextWrapper.MODE_PRIVATE);
    if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
      status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, status.name()));
    }
    return status;
  }

  /**
   * EXPANDING counts as loading here and also as saving in isSaving, so a caller checking either
   * one sees an expand in progress.
   */
  static boolean isLoading(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return status == PlaylistStatus.LOADING ||
           status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return status == PlaylistStatus.SAVING ||
           status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper cw) {
    return readStatus(cw) == PlaylistStatus.EXPANDING;
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  /**
   * A max age of 0 makes loadPlaylist take its maxAgeMillis <= 0 branch, so the file is FRESH
   * whatever its timestamp; a LOAD intent without this extra gets the one-day default in
   * onHandleIntent instead.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
                               Audio627978_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // always load the file
    return intent;
  }

  public Audio627978_PlaylistManager() {
    // Names the IntentService's worker thread.
    super(Audio627978_PlaylistManager.class.getSimpleName());
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Every broadcast helper uses this manager, so none of them can run before onCreate.
   */
  @Override public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Returns null on staleness, a missing file or an IOException, and the status set here tells
   * which; a read that fails without throwing sets ERROR_LOADING. If the read is cancelled, no
   * status is set and it stays LOADING. now is taken before the read, so time spent reading does not count toward the file's
   * age. Example: maxAgeMillis 86400000 and a file stamped 2 hours ago gives an age of 7200000,
   * which is FRESH. A negative age (a timestamp in the future) is STALE unless maxAgeMillis <= 0.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    // Stored in the field before the read starts, so a CANCEL arriving during the read can set its
    // state to CANCELLED.
    loader = new Playlist.PlaylistFile();
    if (loader != null) {
      try {
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        Playlist playlist = null;
        // A cancelled read skips both branches; onHandleIntent later sees loader.isCancelled() and
        // reports CANCELLED_LOADING.
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long fileAgeMillis = now - loader.timestamp;
          if (maxAgeMillis <= 0 ||
              (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis)) {
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return null;
  }

  /**
   * Sets SAVING itself because the EXPAND path calls it directly. A null playlist, a null or empty
   * filename, or an IOException all end at ERROR_SAVING with an error broadcast carrying the
   * filename.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replacing loader lets onStartCommand cancel a write in progress, while onDestroy leaves it
      // alone as long as the status is SAVING.
      loader = new Playlist.PlaylistFile(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      } else {
        return;
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  @Override public void onDestroy() {
    // Stop any loading or expanding that is still in progress.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isReading() ||
                             loader.isWriting())) {
        loader.state = Playlist.PlaylistFile.State.CANCELLED;
      }
    }
    if (expander != null && (expander.isStarted() ||
                             expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  // Main event handling thread:
  @Override protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      Playlist playlist;
      String filename;
      if (ACTION_LOAD.equals(action)) { // Loading from a file into a Playlist
        setStatus(PlaylistStatus.LOADING);
        filename = intent.getStringExtra(EXTRA_FILENAME);
        // 1000*60*60*24 is 86400000, computed in int arithmetic without overflow and then widened
        // to long.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                1000*60*60*24); // one day
        playlist = null;
        // A missing or empty filename is reported as ERROR_LOADING without touching any file; when
        // it was null the error broadcast has no filename extra.
        if (filename != null && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAgeMillis);
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        // Checked after the read so that a CANCEL landing mid-read wins over any result; expander
        // is whatever an earlier EXPAND left, so its cancelled state also turns this load into
        // CANCELLED_LOADING.
        if (cancelled || (loader != null && loader.isCancelled()) ||
                         (expander != null && expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if (playlist != null){
          // AudioService gets the playlist before loadedPlaylist is replaced and before receivers
          // hear PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(playlist);
          if (playlist != null) {
            Intent msgIntent = new Intent();
            msgIntent.setAction(ACTION_PLAYLIST_LOADED);
            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            msgIntent.putExtra(EXTRA_FILENAME, filename);
            msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(msgIntent);
          }
        } else {
          Intent msgIntent = new Intent();
          msgIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
          msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // status holds what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
          msgIntent.putExtra(EXTRA_STATUS, status.name());
          msgIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(msgIntent);
        }
      } else if (ACTION_EXPAND.equals(action)) { // Expanding a Playlist template
        // The new playlist keeps the id, name, description, category and image URL of the loaded
        // one; a null loadedPlaylist skips to ERROR_EXPANDING with neither id nor filename in the
        // broadcast.
        setStatus(PlaylistStatus.EXPANDING);
        playlist = loadedPlaylist;
        String playlistId;
        if (playlist != null) {
          playlistId = playlist.id;
          // Each id is 0 when its extra is absent, and getStringArray needs every one of the four
          // to name a string-array resource, so callers must supply all of them.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes the empty-string test, so saving then depends only on the flag,
          // and savePlaylist turns the null name into ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) &&
                                       intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (!cancelled) {
            if (playlist != null) {
              Resources res = getResources();
              if (res != null) {
                String[] files, titles, artists, trackTypes;
                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                if (expander != null) {
                  files = res.getStringArray(filesResId);
                  titles = res.getStringArray(titlesResId);
                  artists = res.getStringArray(descriptionsResId);
                  trackTypes = res.getStringArray(trackTypesResId);
                  expander.description = playlist.description;
                  expander.category = playlist.category;
                  expander.imageUrl = playlist.imageUrl;
                  playlist = expander.addTracks(files, titles, artists, trackTypes).build();
                } else {
                  playlist = null;
                }
              } else {
                playlist = null;
              }
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            playlist = null;
            return;
          }
          // A cancel can land while addTracks runs; checking here keeps the expanded result from
          // being published or saved.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is given the expanded playlist; loadedPlaylist still holds the template
            // and is replaced by it just below.
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
              Intent msgIntent = new Intent();
              msgIntent.setAction(ACTION_PLAYLIST_EXPANDED);
              msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
              loadedPlaylist = playlist;
              msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(msgIntent);
            }
            // The save runs after the EXPANDED broadcast, so receivers hear PLAYLIST_EXPANDED
            // first and then PLAYLIST_SAVED or an ERROR_SAVING error.
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      } else if (ACTION_SAVE.equals(action)) { // Saving a playlist to a file
        setStatus(PlaylistStatus.SAVING);
        playlist = loadedPlaylist;
        filename = intent.getStringExtra(EXTRA_FILENAME);
        // savePlaylist reports a null loadedPlaylist or a missing filename as ERROR_SAVING.
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand().
      }
    }
  }

  /**
   * Runs on the main thread when the intent is delivered, before the worker queue, so a CANCEL
   * reaches a job that onHandleIntent is still running; the intent still goes to super, which
   * queues it for onHandleIntent to ignore.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        // Stop any loading or expanding that is in progress.
        if (loader != null) {
          loader.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // After the stop request, onDestroy runs its own cancel checks.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Updates the field and the stored copy together, so readStatus callers and this instance agree.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    saveStatus(STATUS_PREF_KEY, status);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(STATUS_PREF_FILE,
                                                   /*MODE_PRIVATE*/0);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so the stored status is in place before setStatus returns
        // and before any following broadcast.
        editor.commit();
      }
    }
  }

  /**
   * The status extra is read from the field at send time; filename and playlist id are added only
   * when non-null, so receivers must treat both as optional.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent msgIntent = new Intent();
    msgIntent.setAction(ACTION_PLAYLIST_ERROR);
    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
    msgIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      msgIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(msgIntent);
  }

  /**
   * Sent only after save returned without an IOException; it carries the filename but no playlist
   * id.
   */
  private void broadcastPlaylistSaved(String filename) {
    Intent msgIntent = new Intent();
    msgIntent.setAction(ACTION_PLAYLIST_SAVED);
    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
    msgIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(msgIntent);
  }
}
