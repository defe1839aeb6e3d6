/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a field
 * and in private SharedPreferences, so the static query methods can read progress from other
 * components without binding to the service. The static loadedPlaylist is shared between requests:
 * a successful load or expansion stores it, and later EXPAND and SAVE intents act on it, so a load
 * has to come before an expand. Cancellation arrives through onStartCommand on the main thread and
 * marks the current file or builder, which the worker checks after its blocking calls return.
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

public class Audio586158_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX =
            "com.galderia.Audio586158.PlaylistManager.";
    private static final String PREFS_NAME =
            "com.galderia.Audio586158.PlaylistManager";
    /**
     * Extras use a different prefix from actions and broadcasts, so senders and receivers must use
     * these exact keys.
     */
    private static final String EXTRA_PREFIX =
            "com.galderia.PlaylistManager.extra.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Broadcast actions are built from the action prefix and sent with the default category, which
     * receivers' filters have to match.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The in-memory copy of the last status set by setStatus; broadcastError and broadcastFailure
     * send its name, so callers must set the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by onStartCommand on the main thread and read on the worker; nothing in this class
     * clears it, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Both hold the object the worker is using right now, so onStartCommand and onDestroy, on the
     * main thread, can mark that same object cancelled.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    private LocalBroadcastManager localBroadcastManager;

    public Audio586158_PlaylistManager() {
        super("Audio586158_PlaylistManager");
    }
    
    /**
     * Creates the intent to load the playlist
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        // A max age of 0 makes loadPlaylist skip its staleness test, so any file that reads
        // successfully counts as fresh.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio586158_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Loads the playlist from the given file
     * @return return a non-null value if the playlist was successfully loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // The field is replaced before the read starts so that a cancel arriving during load
        // reaches this object.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before the read, so age is measured from the start of loading.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                
                // A cancelled read sets no status here and returns null; the caller decides what
                // to report. A failed read sets ERROR_LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = now - playlistFile.timestamp;
                    // Example: maxAgeMillis 1000 and a timestamp 1500 ms before now gives age
                    // 1500, which is STALE and returns null. A future timestamp gives a negative
                    // age and is also stale. maxAgeMillis 0 never marks anything stale.
                    if (maxAgeMillis > 0 && (age < 0L || age > maxAgeMillis)) {
                        // consider playlist stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!playlistFile.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Load the current status from shared preferences. If there is a problem determining the status
     * then PlaylistStatus.UNKNOWN will be returned.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // The status comes from preferences rather than the field, so it can be read from any
        // context even while no service instance exists. A missing key gives UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            // This key must match the one setStatus passes to persistStatus.
            String statusKey = "STATUS";
            String value = sp.contains(statusKey) ? sp.getString(statusKey, PlaylistStatus.UNKNOWN.name()) : null;
            if (value != null) { status = PlaylistStatus.valueOf(value); }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /** The playlist object that has been loaded */
    private static Playlist loadedPlaylist;
    
    /**
     * Replaces the currently loaded playlist
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlistToSave, String filename) {
        boolean error = false;
        // A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING,
        // with an error broadcast carrying whatever filename was given.
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The file object built from the playlist replaces the field. onDestroy leaves it
            // alone while the status is SAVING.
            playlistFile = new Playlist.PlaylistFile(playlistToSave);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    error = true; 
                }
            }
        } else {
            error = true; 
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set before persisting, so a broadcast sent right after carries the same
        // status that readers of the preferences see.
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit(); 
            if (spe != null) {
                spe.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the next step runs.
                spe.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(i);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // EXPANDING counts as loading and as saving, so during an expansion isLoading, isSaving
        // and isExpanding all return true.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        boolean b = false;
        PlaylistStatus ls = getStatus(context);
        if (ls == PlaylistStatus.LOADING || ls == PlaylistStatus.EXPANDING) {
            b = true;
        }
        return b;
    }

    static boolean isSaving(ContextWrapper context) {
        boolean b = false;
        PlaylistStatus ls = getStatus(context);
        if (ls == PlaylistStatus.SAVING || ls == PlaylistStatus.EXPANDING) {
            b = true;
        }
        return b;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager. onCreate runs before any intent is delivered,
        // so it is set by then.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-progress read or write is marked cancelled unless the status is SAVING. A running
        // or started builder is always cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isStarted() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        } 
        
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the filename is checked, so a missing or empty filename
            // moves LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // This default applies only when the extra is absent. createLoadIntent always supplies
            // 0.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                
                // Cancellation is checked first, so a playlist that was loaded is dropped if a
                // cancel arrived meanwhile. The builder test can match a builder left over from an
                // earlier EXPAND in this instance.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                                 (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // AudioService is told first. broadcastSuccess then also stores the playlist
                    // as loadedPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                    broadcastSuccess(filename, playlist);
                } else {
                    // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastFailure(filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlistToExpand = getLoadedPlaylist();
            if (playlistToExpand != null) {
                String playlistId = playlistToExpand.id;

                // Missing ids default to 0, which is not a resource id, so callers must supply all
                // four arrays for getStringArray to succeed.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean saveAfterExpanding = false;
                // A null filename passes this check. The later savePlaylist call then rejects it
                // and reports ERROR_SAVING.
                if (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExpanding = true;
                }

                Playlist playlist = null;
                // The flag is captured once so that a cancel reported here is not reported again
                // by the result checks below.
                boolean cancelledBeforeExpanding = cancelled;
                if (cancelledBeforeExpanding) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                } else if (playlistToExpand != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder is stored in the field before the slow addTracks and build
                        // calls so that onStartCommand can cancel it midway.
                        playlistBuilder = new Playlist.PlaylistBuilder(playlistToExpand.id,
                            playlistToExpand.name);
                        if (playlistBuilder != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder pb = this.playlistBuilder;
                            // Metadata is copied from the loaded playlist; only the tracks come
                            // from the four resource arrays.
                            pb.description = playlistToExpand.description;
                            pb.imageUrl = playlistToExpand.imageUrl;
                            pb.category = playlistToExpand.category;
                            pb.version = playlistToExpand.version;
                            playlist = pb.addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                        }
                    }
                }
                
                // A cancel seen by the builder wins over any playlist it produced. When the cancel
                // came before expanding, playlist stays null and every branch here is skipped, so
                // the error is broadcast only once.
                if (!cancelledBeforeExpanding && playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    // The status moves to EXPANDED, then broadcastPlaylistExpanded makes the
                    // expanded playlist the new loadedPlaylist. An optional save then moves the
                    // status on to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    
                    broadcastPlaylistExpanded(playlist);

                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else if (!cancelledBeforeExpanding) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever loadedPlaylist holds at this moment. If it is null, the result is
            // ERROR_SAVING.
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // nothing to do here, cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // The cancel is applied here on the main thread because onHandleIntent handles queued
            // intents one at a time and would reach CANCEL only after the current work ended.
            // super still queues the intent, where onHandleIntent does nothing with it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastSuccess(final String filename, final Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Storing the playlist here makes it the input for later EXPAND and SAVE requests.
            loadedPlaylist = playlist;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastFailure(final String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra says why loading failed: STALE, NOT_FOUND or ERROR_LOADING.
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the one that was loaded, so a later SAVE writes the
            // expanded version.
            loadedPlaylist = playlist;
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(i);
        }
    }
}
