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

/**
 * This service manages the loading, expanding and saving of the playlists. Operations
 * are based on Intents so that they can be initiated from activities and fragments
 * and will execute asynchronously. The caller of a request will find out the result
 * of its request through a broadcast Intent.
 *
 * The status of the Playlist Manager is kept in a shared preferences file so that
 * callers can query whether a load, expansion or save is in progress.
 */
public class Audio627986_PlaylistManager extends IntentService {

    /**
     * These fields are written on the worker thread and read on the main thread by onStartCommand
     * and onDestroy to cancel work, hence volatile.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    // set when a CANCEL request was received; further operations report a CANCELLED status
    private volatile boolean cancelled;
    /**
     * This is static, so the playlist outlives any single service instance and is shared with
     * callers through the static accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * This is the in-memory copy. saveStatus persists it so other components can read it through
     * readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * The name given here is the name of the worker thread.
     */
    public Audio627986_PlaylistManager() {
        super("Audio627986_PlaylistManager");
    }

    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio627986_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check in loadPlaylist.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Action names are built by a static method rather than a field, so field declaration order
     * does not affect their values.
     */
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    /**
     * Extra used by the caller to indicate the PlaylistManager service the maximum time the tracks list will
     * be considered "fresh". The file stored will be considered stale if the time the playlist was saved compared
     * against the current time is greater than this period.
     * Value is in milliseconds.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.galderia.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Loads a playlist file and returns it only when it is fresh. On success it marks the status
     * FRESH and notifies AudioService. It returns null when the file is stale, missing,
     * unreadable, failed or cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null) {
            return playlist; // this should never happen
        } else {
            try {
                // The clock is read before loading, so the time spent reading the file does not
                // count toward the age.
                long currentTimeMillis = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled load leaves both the status and the return value untouched, and a
                // failed load is marked ERROR_LOADING. The caller detects cancels through the flags.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = currentTimeMillis - playlistFile.timestamp;
                    // A non-positive maxAge turns the freshness check off. An age below zero means
                    // the saved time lies ahead of the clock, and that also counts as stale.
                    // Example: with maxAge 86400000 and savedTimeMillis 1000, a clock reading of
                    // 86401001 gives age 86400001, so the playlist is stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // A stale file is not converted, so null is returned. The caller then
                        // sends the NOT_LOADED broadcast carrying the STALE status.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // we will notify the caller of the NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // FileNotFoundException is a subclass of IOException and is handled by the earlier
                // catch. This one covers every other read failure.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences file name and the status key must match the ones used by saveStatus.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.galderia.Audio627986.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(kStatus)) {
            String statusStr = prefs.getString(kStatus, PlaylistStatus.UNKNOWN.name());
            // A stored name that matches no PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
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

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Writes the playlist to a file and reports the result as either a SAVED broadcast or an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
        // touching any file.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set again here because the expand path calls this method while the status is
        // still EXPANDED.
        status = PlaylistStatus.SAVING;
        saveStatus(kStatus, status);
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) {
            return; // this should never happen
        } else {
            try {
                playlistFile.save(this, filename);
                status = PlaylistStatus.SAVED;
                saveStatus(kStatus, status);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // This is reached only after an IOException; a successful save returns earlier.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatus(kStatus, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        // sends a broadcast to the UI to be notified of the result
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio627986_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Persists a status under the given key so that readStatus can see it from other components.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.galderia.Audio627986.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows it is sent.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status, plus the filename and playlist id when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // sends a broadcast to the UI to be notified of the result
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at send time, so callers must set it before calling this method.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Messages key to save the status in the preferences file:
    static final String kStatus = "STATUS";
    /**
     * Prefix of the names of all actions that this IntentService can handle.
     * Actions are used to indicate a certain type of operation that is being
     * requested among the load, expansion or store of the playlists.
     */
    public static String getActionPrefix() {
        return "com.galderia.Audio627986.PlaylistManager.";
    }
    /**
     * Action requesting the load of a playlist from a file.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * Action requesting the save of the current playlist to a file.
     */
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /**
     * Action requesting the expansion of the current playlist with the tracks given in string array resources.
     */
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    /**
     * Extra used by caller when issuing requests and listeners when receiving broadcasts to identify the
     * filename of the files used for loading or saving.
     */
    public static final String EXTRA_FILENAME = "com.galderia.PlaylistManager.extra.FILENAME";
    /**
     * Extra used in broadcasts by listeners to identify the specific playlist that was manipulated by the operation.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.galderia.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Extra used by the caller to indicate where the list of files (string array format) with the tracks of the
     * playlist are stored.
     */
    public static final String EXTRA_FILES_RES_ID = "com.galderia.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Extra used by the caller to indicate where the list of strings (string array format) with the title of each
     * of the tracks of the playlist are stored.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.galderia.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Extra used by the caller to indicate where the list of strings (string array format) with the description of
     * each of the tracks of the playlist are stored.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galderia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Extra used by the caller to indicate where the list of types (string array format) of each of the tracks
     * of the playlist are stored.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.galderia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Extra that indicated whether the service will be instructed to save the playlist after expanding it.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galderia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Broadcast Action indicating that the playlist was loaded.
     */
    public static final String ACTION_PLAYLIST_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast Action indicating that the playlist was expanded.
     */
    public static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcast Action indicating that the playlist was saved.
     */
    public static final String ACTION_PLAYLIST_SAVED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast Action indicating that there was an error with the management of the playlist.
     */
    public static final String ACTION_PLAYLIST_ERROR_BROADCAST = getActionPrefix() + "broadcast.ERROR";
    /**
     * Broadcast extra with the status of the operation.
     */
    public static final String EXTRA_STATUS = "com.galderia.PlaylistManager.extra.STATUS";
    /**
     * Broadcast Action indicating that the playlist requested to be loaded was not available.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";


    @Override
    public void onCreate() {
        super.onCreate();
        // gets access to the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // flags an unfinished load of the playlist file as cancelled, unless it is being saved
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        // cancels an unfinished expansion
        if (playlistBuilder != null && (playlistBuilder.isStarted() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the LOAD, EXPAND, SAVE and CANCEL requests on the worker thread and
     * reports their results through local broadcasts.
     *@param intent containing the details of the operation.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio627986_PlaylistManager.ACTION_LOAD.equals(action)) {
                status = PlaylistStatus.LOADING;
                saveStatus(kStatus, status);
                final String filename = intent.getStringExtra(Audio627986_PlaylistManager.EXTRA_FILENAME);
                // With no extra, a playlist older than one day (24 * 60 * 60 * 1000 ms) is stale.
                // buildLoadIntent passes 0 to accept any age.
                final long maxAge = intent.getLongExtra(Audio627986_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist newPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist finished just
                    // before a cancel is discarded and never becomes current.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        status = PlaylistStatus.CANCELLED_LOADING;
                        saveStatus(kStatus, status);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        AudioService.onPlaylistLoaded(newPlaylist);
                        if (newPlaylist != null) {
                            // sends a broadcast to the UI to be notified of the result
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio627986_PlaylistManager.ACTION_PLAYLIST_LOADED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only by a successful, uncancelled
                            // load.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(Audio627986_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(Audio627986_PlaylistManager.EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(Audio627986_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    status = PlaylistStatus.ERROR_LOADING;
                    saveStatus(kStatus, status);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                status = PlaylistStatus.EXPANDING;
                saveStatus(kStatus, status);
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Resource id 0 is never valid, so all four array extras are required;
                    // getStringArray throws Resources.NotFoundException for 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A null filename with the flag set still
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // This flag only covers a cancel received before the build starts. A cancel
                    // during the build is detected through playlistBuilder.isCancelled below.
                    if (cancelled) {
                        status = PlaylistStatus.CANCELLED_EXPANDING;
                        saveStatus(kStatus, status);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (playlistBuilder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titleIds = resources.getStringArray(titlesResId);
                                String[] descriptionIds = resources.getStringArray(descriptionsResId);
                                String[] trackTypeIds = resources.getStringArray(trackTypesResId);
                                playlistBuilder.description = playlist.description;
                                playlistBuilder.imageUrl = playlist.imageUrl;
                                playlistBuilder.category = playlist.category;
                                playlistBuilder.version = playlist.version;
                                expandedPlaylist = playlistBuilder.addTracks(files, titleIds, descriptionIds, trackTypeIds).build();
                            }
                        }
                    }
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        status = PlaylistStatus.CANCELLED_EXPANDING;
                        saveStatus(kStatus, status);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        status = PlaylistStatus.EXPANDED;
                        saveStatus(kStatus, status);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // sends a broadcast to the UI to be notified of the result
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the optional save, so the
                            // expanded list is what gets written.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(Audio627986_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Saving runs after the expanded broadcast, taking the status from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        status = PlaylistStatus.ERROR_EXPANDING;
                        saveStatus(kStatus, status);
                        broadcastError(null, playlistId);
                    }
                } else {
                    status = PlaylistStatus.ERROR_EXPANDING;
                    saveStatus(kStatus, status);
                    broadcastError(null, null);
                }
            } else if (Audio627986_PlaylistManager.ACTION_SAVE.equals(action)) {
                status = PlaylistStatus.SAVING;
                saveStatus(kStatus, status);
                String filename = intent.getStringExtra(Audio627986_PlaylistManager.EXTRA_FILENAME);
                // The save uses whatever playlist is current when the request is handled. If none
                // is current, the result is ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing, the onStartCommand should have taken care of setting the cancelled flag
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the request is queued. A CANCEL therefore takes
        // effect while the worker is still busy with an earlier request.
        String action = intent != null ? intent.getAction() : null;
        if (intent != null && ACTION_CANCEL.equals(action)) {
            // flags the ongoing operations as cancelled and stops the service
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            this.stopSelf();
        }
        // The super call queues the intent for onHandleIntent. CANCEL intents are queued too and
        // are ignored there.
        return super.onStartCommand(intent, flags, startId);
    }

}
