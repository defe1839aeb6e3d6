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
 * Subclass of {@link IntentService} that loads, expands, and saves playlists.
 * 
 * <p>
 * To utilize it, specify an action in the Intent and call
 * {@link android.content.Context#startService(Intent)}. Supply the needed
 * extras specific to the action.
 * </p>
 * 
 * <p>
 * Because this is an IntentService, only one intent can be processed at a time
 * and multiple intents will be queued up and processed in order. Intents to
 * cancel the current operation will be processed immediately.
 * </p>
 * 
 * <p>
 * Broadcasts intents using local manager for the following actions:
 * </p>
 * 
 * <ul>
 * <li><code>broadcast.PLAYLIST_LOADED</code> - a playlist was fresh and was
 * successfully loaded from file</li>
 * <li><code>broadcast.PLAYLIST_NOT_LOADED</code> - the playlist was not loaded
 * successfully from file</li>
 * <li><code>broadcast.PLAYLIST_EXPANDED</code> - a playlist was successfully
 * expanded</li>
 * <li><code>broadcast.PLAYLIST_SAVED</code> - a playlist was successfully
 * saved</li>
 * <li><code>broadcast.ERROR</code> - an error occurred</li>
 * </ul>
 * 
 */
public class Audio586164_PlaylistManager extends IntentService {

    // Actions
    
    private static final String ACTION_PREFIX = "com.galderia.Audio586164.PlaylistManager.action.";
    
    /**
     * onHandleIntent and onStartCommand compare actions by exact string equality, so these values
     * must match the intents clients build.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    // Extras
    
    private static final String EXTRAS_PREFIX = "com.galderia.PlaylistManager.extra.";
    
    /**
     * The extras prefix lacks the "Audio586164" segment that the action and broadcast prefixes
     * have, so senders and receivers must use these constants rather than getPrefix().
     */
    private static final String EXTRA_FILENAME = EXTRAS_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRAS_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRAS_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRAS_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRAS_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRAS_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_PREFIX + "TRACK_TYPES_RES_ID";

    // Broadcasts
    
    private static final String BROADCAST_PREFIX = "com.galderia.Audio586164.PlaylistManager.broadcast.";
    
    /**
     * Every broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
     * registered with the local manager in this process get them.
     */
    private static final String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // These can be used by clients to determine what kind of thing a playlist is/was doing.
    
    private static final String SHARED_PREFS = "com.galderia.Audio586164.PlaylistManager";
    /**
     * The value stored under this key is PlaylistStatus.name(). readStatus parses it with valueOf,
     * so renaming an enum constant breaks stored values.
     */
    private static final String PREF_STATUS = "STATUS";
    /**
     * This is the common start of ACTION_PREFIX and BROADCAST_PREFIX. It is not the start of
     * EXTRAS_PREFIX.
     */
    public static String getPrefix() {
    	return "com.galderia.Audio586164.PlaylistManager.";
    }

	// Represents the status of the manager
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Local broadcast manager
    
    private LocalBroadcastManager localBroadcastManager;

    // Playlist I/O objects
    
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * The file, builder and cancelled fields are volatile because onStartCommand and onDestroy
     * write them on the main thread while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * This is static so it outlives each service instance. EXPAND and SAVE work on it, so a LOAD
     * or setLoadedPlaylist call must come first.
     */
    private static Playlist loadedPlaylist;

    /**
     * This is set only by a CANCEL intent in onStartCommand and is never cleared in this instance.
     */
    private volatile boolean cancelled;
    
    /**
     * Construct a new Audio586164_PlaylistManager
     */
    public Audio586164_PlaylistManager() {
        // This name labels the worker thread that runs onHandleIntent.
        super("Audio586164_PlaylistManager");
    }

    /**
     * Create an intent to start this service that will cause it to load a
     * playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {

        // A max age of 0 turns off the staleness check in loadPlaylistFile, so a saved file of any
        // age is accepted. Without this extra, onHandleIntent defaults to one day.
        Intent intent = new Intent(Audio586164_PlaylistManager.ACTION_LOAD, null, context, Audio586164_PlaylistManager.class);
        intent.putExtra(Audio586164_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio586164_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the last saved manager status from SharedPreferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        // UNKNOWN is returned when the preferences or the key are absent.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(Audio586164_PlaylistManager.SHARED_PREFS,
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(Audio586164_PlaylistManager.PREF_STATUS)) {
                String sstatus = sharedPrefs.getString(Audio586164_PlaylistManager.PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored string is not a current
                // constant name.
                status = PlaylistStatus.valueOf(sstatus);
            }
        }
        return status;
    }

    /**
     * Builds an instance of a playlist
     */
    private Playlist loadPlaylistFile(String filename, long fileAgeMillis) {

        // Returns null when the load is cancelled, fails, finds a stale file or throws. In the
        // cancel case the status is left unchanged, which is LOADING when called from
        // onHandleIntent; a failure sets ERROR_LOADING.
        Playlist playlist = null;

        // The file is stored in the field before load() so onStartCommand and onDestroy can mark
        // it cancelled while it reads.
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // The time is taken before reading, so the time spent loading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (playlistFile.isCancelled()) {
                    return playlist;
                }
                if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                long objectAgeMillis = now - playlistFile.timestamp;
                // A max age of 0 or less skips this check. For example, with a max of 86400000 and
                // a timestamp 25 hours old, the age is 90000000, which is more than the max, so
                // the file is STALE. A timestamp in the future gives a negative age and is also
                // STALE.
                if (fileAgeMillis > 0) {
                    if (objectAgeMillis < 0 || objectAgeMillis > fileAgeMillis) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }

                playlist = playlistFile.toPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Sets the singleton playlist instance held by the playlist manager.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio586164_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Saves a playlist after setting status accordingly.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or a null or empty filename ends in ERROR_SAVING without passing through
        // SAVING here.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // The file is kept in the field for onDestroy, which does not cancel it while the status
        // is SAVING.
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) {
        	return;
        }
        
        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the current playlist manager status. Changes in playlist manager
     * status are saved to SharedPreferences.
     * 
     * @param status
     *            the new PlaylistStatus
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Every change is persisted, so readStatus in other components sees the latest transition.
        saveStatus(PREF_STATUS, status);
    }

    /**
     * Broadcasts a message that the playlist identified by "filename" was saved
     * to persistent storage.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves a status value under the given key in SharedPreferences.
     * 
     * @param key
     *            the preference key
     * @param value
     *            the status to store
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPrefs = getSharedPreferences(Audio586164_PlaylistManager.SHARED_PREFS,
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so the stored status is current before the
                // broadcast that usually follows.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error message regarding the identified playlist file.
     * 
     * @param filename
     *            the file where the error occurred
     * @param playlistId
     *            the playlist id
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the cause from the current status, so callers must set the status before
        // calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the currently loaded playlist, or <code>null</code> if none has
     * been loaded from persistent storage.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    // Convenience methods for checking playlist manager status

    /**
     * @return <code>true</code> if the playlist manager is currently or most
     *         recently expanding, <code>false</code> otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        // This reads the persisted value, so it answers without a running service. A run killed
        // mid-expand leaves EXPANDING stored.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * @return <code>true</code> if the playlist manager is currently or most
     *         recently either loading or expanding, <code>false</code> otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * @return <code>true</code> if the playlist manager is currently or most
     *         recently saving or expanding, <code>false</code> otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // This must be set before any intent is handled, because every broadcast uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {

        // If we're in the middle of reading the file, try to cancel.
        // Don't try if we're in the middle of saving.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isReading() || playlistFile.isWriting()) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
            }
        }

        // If we're building the playlist, try to cancel.
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isStarted())) {
            playlistBuilder.cancel();
        }

        // Cancellation is requested before super.onDestroy quits the worker looper.
        super.onDestroy();
    }

    /**
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so an empty filename produces LOADING and then
                // ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxFileAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // This local shadows the static field. The static field is updated only after the
                // cancellation check below.
                Playlist loadedPlaylist = loadPlaylistFile(filename, maxFileAge);

                // This check runs before the result checks, so a built playlist is dropped if a
                // cancel arrived.
                if (cancelled
                        || (playlistFile != null && playlistFile.isCancelled())
                        || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist != null) {
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                    if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio586164_PlaylistManager.loadedPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                } else {
                    // The status extra is NOT_FOUND, STALE or ERROR_LOADING, or still LOADING when
                    // the file reported a cancel.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                // Without a prior LOAD or setLoadedPlaylist call, this ends in ERROR_EXPANDING
                // with no playlist id.
                Playlist currentPlaylist = loadedPlaylist;
                if (currentPlaylist != null) {
                    final String currentPlaylistId = currentPlaylist.id;
                    // All four resource ids are required. Each defaults to 0 and is passed
                    // straight to getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpand = (!"".equals(filename)) ? intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        // Do the work
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistBuilder = new Playlist.PlaylistBuilder(currentPlaylist.id,
                                    currentPlaylist.name);
                            if (playlistBuilder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The builder starts from the current playlist's arrays before
                                // setArrays receives the resource arrays.
                                playlistBuilder.description = currentPlaylist.description;
                                playlistBuilder.imageUrl = currentPlaylist.imageUrl;
                                playlistBuilder.category = currentPlaylist.category;
                                playlistBuilder.version = currentPlaylist.version;
                                expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // Post-processing
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService, the static field and the broadcast all get
                        // expandedPlaylist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only on a successful expand.
                            Audio586164_PlaylistManager.loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpand) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set first, so a missing playlist or filename yields SAVING and then
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // CANCEL was already handled in onStartCommand, so nothing is left to do when it
                // reaches the queue.
                return;
            }
        }
    }

    /**
     * @see android.app.IntentService#onStartCommand(android.content.Intent,
     *      int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            // Cancel is handled on the main thread because in onHandleIntent it would wait behind
            // the running intent on the single worker thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                
                // After stopSelf, onDestroy cancels again and super.onDestroy quits the looper, so
                // intents still queued are not handled.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
