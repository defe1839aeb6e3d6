/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. A load reads a Playlist.PlaylistFile, checks its age and puts the
 * result in a static field that receivers read after the broadcast. An expand builds a full
 * playlist from that stored stub and four string-array resources, and can then save it. Every step
 * writes a PlaylistStatus both to a volatile field and to private SharedPreferences, so static
 * helpers can report progress to other components. A cancel intent is handled in onStartCommand,
 * which marks the current file and builder so the running handler reports a cancelled status.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio587666_PlaylistManager extends IntentService {

    /**
     * Name of the SharedPreferences file that putStatus writes and readStatus reads under the key
     * "STATUS".
     */
    public static final String PREFS_NAME = "com.galderia.Audio587666.PlaylistManager";

    // Actions this service handles
    private static final String ACTION_LOAD = "com.galderia.Audio587666.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.galderia.Audio587666.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.galderia.Audio587666.PlaylistManager.action.EXPAND";
    /**
     * onStartCommand acts on this action before the intent is queued, so it can reach work already
     * running on the worker thread; onHandleIntent does nothing with it.
     */
    private static final String ACTION_CANCEL = "com.galderia.Audio587666.PlaylistManager.action.CANCEL";

    // Broadcast action strings
    public static final String ACTION_PLAYLIST_EXPANDED = "com.galderia.Audio587666.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * LOADED and EXPANDED broadcasts carry the playlist id; NOT_LOADED carries the status and the
     * filename.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.galderia.Audio587666.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.galderia.Audio587666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = "com.galderia.Audio587666.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * ERROR broadcasts always carry EXTRA_STATUS, and carry the filename or playlist id only when
     * these are non-null.
     */
    public static final String ACTION_ERROR = "com.galderia.Audio587666.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.galderia.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; if the extra is missing,
     * onHandleIntent uses one day (86400000 ms).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galderia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.galderia.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galderia.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galderia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galderia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename is not the empty string; see the save flag in the expand
     * branch.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galderia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast extras
    public static final String EXTRA_PLAYLIST_ID = "com.galderia.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds PlaylistStatus.name(), so a receiver can turn it back into a constant with valueOf.
     */
    public static final String EXTRA_STATUS = "com.galderia.PlaylistManager.extra.STATUS";

    // Keep a reference to the currently loaded playlist
    private static Playlist loadedPlaylist = null;

    /**
     * Both are volatile because the worker thread assigns them while onStartCommand and onDestroy
     * read them on the main thread. Each holds the most recent file or builder, and neither is
     * cleared after use.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder builder;

    // Keep track of cancellation
    private volatile boolean cancelled;

    // Keep track of status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio587666_PlaylistManager() {
        // The string passed to IntentService names its worker thread.
        super("Audio587666_PlaylistManager");
    }

    /**
     * Builds an intent that makes this service load the given playlist file, whatever its age.
     *
     * @see IntentService
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio587666_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes the age test in loadPlaylist pass for any timestamp, including
        // one in the future.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)(0));
        return intent;
    }

    // Load the playlist if it exists and is not too old.
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stays null unless the file was read without cancellation or failure and passed the age
        // test.
        Playlist result = null;
        long ageMillisecs;

        // Open the playlist file
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before the load starts, so time spent reading the file does
                // not count toward the file's age.
                long millisecs = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled or failed file is not read and null is returned; a failed one sets
                // ERROR_LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Example: now 100000 and timestamp 40000 give an age of 60000. That is FRESH
                    // with a limit of 86400000 and STALE with a limit of 30000. A negative age,
                    // from a timestamp in the future, is STALE unless the limit is 0 or less.
                    ageMillisecs = millisecs - playlistFile.timestamp;
                    if (maxAgeMillisecs <= 0L || (ageMillisecs >= 0L && ageMillisecs <= maxAgeMillisecs)) {
                        // File exists; read it if it is not older than the maximum age
                        result = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // File has expired
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file sets NOT_FOUND without printing a trace; any other IOException
                // sets ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // A file that is cancelled without failing leaves the status unchanged, which is LOADING
        // when called from onHandleIntent.
        return result;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when the key is absent. A stored string that is not a
        // PlaylistStatus name would make valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefsName() {
        // Returns PREFS_NAME with a dot appended, which is not the exact name that readStatus and
        // putStatus open.
        return PREFS_NAME + ".";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        // Replaces the shared playlist that ACTION_EXPAND uses as its stub and ACTION_SAVE writes
        // to disk.
        loadedPlaylist = playlist;
    }

    // Save the playlist to disk
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename ends with ERROR_SAVING and an
        // error broadcast, with no write attempted.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Setting SAVING before the write makes isBusy report true. It also makes onDestroy leave
        // the file alone instead of marking it cancelled mid-write.
        setStatus(PlaylistStatus.SAVING);
        // Storing the new file in the field lets a cancel intent reach this write.
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile != null) {
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    // Save status to prefs
    private void setStatus(PlaylistStatus value) {
        // The field copy feeds broadcastError and onDestroy; the persisted copy serves the static
        // queries from other components.
        status = value;
        putStatus("STATUS", value);
    }

    // Broadcast save
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        Context context = this;
        // Mode 0 is MODE_PRIVATE. commit writes synchronously on the worker thread, so a
        // readStatus that follows sees the new value.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, value.name());
                edit.commit();
            }
        }
    }

    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is read when the broadcast is sent, so callers set the status before
        // calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so the answer can outlive the service instance that wrote
        // it.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Counts EXPANDING as loading as well as LOADING itself.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Counts SAVING and EXPANDING as busy, but not LOADING.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService creates the service before it handles any intent, so the manager is set
        // before the first broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file being read or written is marked cancelled unless the status is SAVING, so a write
        // in progress can finish.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }
        // A builder that has started or is still running is cancelled, which the expand branch
        // detects after build returns.
        if (builder != null && (builder.isRunning() || builder.isStarted())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set first, so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // buildLoadIntent always sets 0 here; the default of one day applies only to
                // intents built elsewhere.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Counts as cancelled if the cancel flag is set, if the current file reports
                // cancelled, or if a builder left from an earlier expand in this instance reports
                // cancelled.
                if (
                    cancelled ||
                    !(playlistFile == null || !playlistFile.isCancelled()) ||
                    !(builder == null || !builder.isCancelled())
                ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // Notify service that playlist has been refreshed.
                    AudioService.onPlaylistLoaded(playlist);
                    // Send broadcast intent
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist; // receivers fetch the playlist itself from here
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Sent for a missing, stale or failed file, and also when a cancelled file
                    // leaves the status at LOADING.
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status here is what loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The stub is whatever the static field holds from an earlier load, an expand or
                // setLoadedPlaylist. If it is null, the result is ERROR_EXPANDING with neither
                // filename nor id.
                final Playlist stubPlaylist = loadedPlaylist;
                if (stubPlaylist != null) {
                    Playlist playlist = null;
                    final String idPlaylist = stubPlaylist.id;
                    // A missing resource id reads as 0, which names no resource, so getStringArray
                    // would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // With a null filename and the flag set, save is still true, and savePlaylist
                    // then rejects the null name with ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Catches a cancel that arrived before the build started.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, stubPlaylist.id);
                        return;
                    } else if (stubPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Storing the builder in the field lets a cancel intent or onDestroy
                            // reach it. Id and name go to the constructor and the other metadata
                            // is copied after, so the expanded playlist keeps the stub's details
                            // and takes its tracks from the resource arrays.
                            builder = new Playlist.PlaylistBuilder(stubPlaylist.id, stubPlaylist.name);
                            if (builder != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                builder.description = stubPlaylist.description;
                                builder.imageUrl = stubPlaylist.imageUrl;
                                builder.category = stubPlaylist.category;
                                builder.version = stubPlaylist.version;
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        } // if resources
                    } // if stubPlaylist
                    // A cancel during the build is checked after build returns and takes
                    // precedence over a non-null result.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, idPlaylist);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        // Send broadcast intent
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist; // receivers fetch the playlist itself from here
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving runs after the EXPANDED broadcast, so receivers get that
                        // broadcast before the status moves on to SAVING and then SAVED.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, idPlaylist);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Writes the shared static playlist; if none is loaded, savePlaylist sets
                // ERROR_SAVING and sends an error broadcast.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here; cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // Passing every intent to super queues it for onHandleIntent, cancel intents included, and
        // those are ignored there.
        return super.onStartCommand(intent, flags, startId);
    }
}
