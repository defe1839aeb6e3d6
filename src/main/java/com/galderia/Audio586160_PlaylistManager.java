/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome through local broadcasts, and writes a status name to private shared
 * preferences that the static helpers read back. Loading reads a file through
 * Playlist.PlaylistFile, rejects it when older than a maximum age, and publishes it. Expanding
 * rebuilds the last published playlist from four string-array resources and can save the result
 * afterwards. The static lastPlaylist links the steps: load and expand set it, while expand and
 * save read it, so they need an earlier load, expand or setLastPlaylist. Cancellation arrives on
 * the main thread through onStartCommand and marks shared volatile state that the worker checks
 * after each long step.
 */
package com.galderia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio586160_PlaylistManager extends IntentService {

    /**
     * The preference file name is this prefix without its trailing dot, while getKeyPrefix returns
     * the whole prefix.
     */
    private static final String KEY_PREFIX = "com.galderia.Audio586160.PlaylistManager.";

    /**
     * Static, so it outlives each service instance; the loaded and expanded broadcasts and
     * setLastPlaylist write it, while expand uses it as the base and save as the source.
     */
    private static Playlist lastPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent assigns them on the worker; loader holds the file object for both loading and
     * saving.
     */
    private volatile Playlist.PlaylistFile loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;
    /**
     * Mirrors the last value given to setStatus; broadcastError and broadcastPlaylistNotLoaded
     * send its name so receivers learn why a request ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by ACTION_CANCEL and never cleared here, so any later load or expand handled by this
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled = false;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public static final String ACTION_LOAD = "com.galderia.Audio586160.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.galderia.Audio586160.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.galderia.Audio586160.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.galderia.Audio586160.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.galderia.Audio586160.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galderia.Audio586160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.galderia.Audio586160.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.galderia.Audio586160.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.galderia.Audio586160.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the action and broadcast names; receivers must match
     * these exact strings.
     */
    private static final String EXTRA_FILENAME = "com.galderia.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galderia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.galderia.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galderia.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galderia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galderia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galderia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.galderia.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.galderia.PlaylistManager.extra.PLAYLIST_ID";

    public Audio586160_PlaylistManager() {
        super("Audio586160_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created in onCreate so it exists before any intent is handled or any broadcast is sent.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /*
        This gets called on the main event loop, not the service thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here because the worker handles intents in order, so a cancel
            // queued behind a running load would only be seen after that load ended.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The superclass still queues every intent, cancel included, and onHandleIntent then does
        // nothing for a cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    /*
        This gets called on a service thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit; createLoadIntent passes 0, which turns
                // off the age check in loadPlaylist.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // All three cancel sources are checked since a cancel can land while the file
                    // is read; an expander left from an earlier request on this instance also
                    // counts.
                    if (!cancelled &&
                            (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist!= null) {
                            // AudioService is told first, and broadcastPlaylistLoaded then stores
                            // the playlist as lastPlaylist; status stays FRESH from loadPlaylist.
                            AudioService.onPlaylistLoaded(playlist);
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            // A null result leaves the status loadPlaylist chose, such as
                            // NOT_FOUND or STALE, and this broadcast carries it.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // The static field is read once so a concurrent setLastPlaylist cannot change the
                // base midway through the expansion.
                Playlist base = lastPlaylist;

                if (base != null) {
                    String playlistID = base.id;
                    // Each resource ID falls back to 0 when absent, so callers must supply all
                    // four arrays.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name turns saving off, but a null name with the flag set still
                    // reaches savePlaylist, which then reports ERROR_SAVING.
                    boolean saveResult = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        return;
                    } else {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The builder keeps the base id and name, the next lines copy image
                            // URL, category and version, and the tracks come from the four
                            // resource arrays.
                            expander = new Playlist.PlaylistBuilder(base.id, base.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);

                                expander.imageUrl = base.imageUrl;
                                expander.category = base.category;
                                expander.version = base.version;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel seen through the builder wins even when build returned a playlist,
                    // so a partly built result is never published.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (playlist != null) {
                        // broadcastPlaylistExpanded replaces lastPlaylist with this result, so a
                        // later ACTION_SAVE writes the expanded playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);

                        if (saveResult) {
                            // Saving runs on the same worker right after the broadcast, moving
                            // status from EXPANDED to SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // With no base there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = lastPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist itself rejects a null playlist or a null or empty name.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Sends the current status field, so each caller sets the status before calling this.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader lets a cancel reach the file being written.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                // Success is reported whenever save returns without an IOException.
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Returns null when the file is missing, stale, unreadable, or when open was cancelled or
     * failed. In the last two cases the status becomes CANCELLED_LOADING or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before reading, so the time spent reading does not add to the
                // computed age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with a one-day limit of 86,400,000 ms and a timestamp 25 hours old,
                    // age is 90,000,000, above the limit, so the result is STALE and null; a
                    // timestamp in the future is also stale, and a limit of 0 or less accepts any
                    // age.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else {
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
                            : PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Publishing happens here, so lastPlaylist changes only when a loaded broadcast is
        // actually sent; playlist must be non-null since its id is read below.
        lastPlaylist = playlist;

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        lastPlaylist = playlist;

        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Every status change is also persisted so other components can query progress through
        // readStatus without binding to the service.
        writeStatus("STATUS", status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        // Uses the same file name and literal key "STATUS" as readStatus, and commit writes
        // synchronously before the next step.
        SharedPreferences prefs = getSharedPreferences(KEY_PREFIX.substring(0, KEY_PREFIX.length() - 1),
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio586160_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the stale check, so a saved playlist loads however old it
        // is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(KEY_PREFIX.substring(0, KEY_PREFIX.length() - 1),
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf needs the stored text to be an exact PlaylistStatus constant name, which
            // writeStatus ensures by storing name().
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getKeyPrefix() {

        return KEY_PREFIX;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist() {

        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {

        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving below, since an expansion can end with a
        // save.
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left running; otherwise any read or write in
        // progress is marked cancelled before the service goes away.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (expander != null &&
                (expander.isStarted() ||
                        expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
