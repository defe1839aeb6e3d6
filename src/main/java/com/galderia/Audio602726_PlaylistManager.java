/*
 * Loads, expands and saves a playlist on an IntentService worker thread and reports each outcome
 * to the app through local broadcasts. Each step records a PlaylistStatus in a volatile field and
 * in shared preferences, so other components can follow progress through readStatus and the isXxx
 * helpers without binding to the service. A loaded or expanded playlist is handed to AudioService
 * and kept in a static field, which the expand and save actions read back; those two actions need
 * a prior load or setCurrentPlaylist call. A cancel intent is handled in onStartCommand on the
 * main thread: it raises a flag, marks the in-flight loader and expander cancelled and stops the
 * service, and onDestroy does the same for any work still running.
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

public class Audio602726_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names are built on BASE, while extra keys use the different EXTRA_BASE,
     * so senders and receivers must use these constants rather than retype the strings.
     */
    static final String BASE = "com.galderia.Audio602726.PlaylistManager.";
    static final String EXTRA_BASE = "com.galderia.PlaylistManager.";

    static final String ACTION_LOAD = BASE + "action.LOAD";
    static final String ACTION_EXPAND = BASE + "action.EXPAND";
    static final String ACTION_SAVE = BASE + "action.SAVE";
    static final String ACTION_CANCEL = BASE + "action.CANCEL";

    static final String BROADCAST_LOADED = BASE + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_EXPANDED = BASE + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_SAVED = BASE + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_NOT_LOADED = BASE + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = BASE + "broadcast.ERROR";

    static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
    static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";

    static final String PREFS_NAME = "com.galderia.Audio602726.PlaylistManager";
    static final String PREF_STATUS = "STATUS";

    /**
     * One day in milliseconds (24 * 60 * 60 * 1000), used only when a load intent carries no
     * max-age extra.
     */
    static final int DEFAULT_MAX_AGE_MILLISECS = 86400000;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by the cancel action; it stays true for the rest of this service instance, so a
     * load or expand still queued behind the cancel reports itself cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so the playlist outlives any one service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile so that a cancel arriving on the main thread sees whichever loader or expander the
     * worker created last.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;

    public Audio602726_PlaylistManager() {
        super("Audio602726_PlaylistManager");
    }

    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio602726_PlaylistManager.ACTION_LOAD,
                null, context, Audio602726_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the staleness check, so any readable file is
        // accepted, unlike an intent without this extra, which gets the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, failed or cancelled; in the first three cases
     * the recorded status tells which, and a cancelled read leaves the status at LOADING for the
     * caller to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            try {
                // Read in the playlist

                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.hasFailed() && !loader.isCancelled()) {
                    long diff = now - loader.timestamp;

                    // With maxAgeMillis 86400000 and a file stamped 90000000 ms ago, diff exceeds
                    // the limit and the result is STALE with no playlist built; a timestamp in the
                    // future gives a negative diff and is also stale.
                    if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Mode 0 is MODE_PRIVATE, the same file that saveStatus writes.
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);

        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored string is not the name of
                // a PlaylistStatus constant.
                status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        return BASE;
    }

    /**
     * Lets callers seed the playlist that a later expand or save will act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Helper methods

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty name, or no playlist, is reported as ERROR_SAVING without touching any
        // file.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is recorded before the write so that isSavingOrExpanding reports true during it
        // and onDestroy leaves this write uncancelled.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistFile(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every transition is both kept in memory for broadcasts and persisted for the static status
     * queries.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        saveStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so a readStatus call made right after this returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The current status name goes into each error broadcast so that receivers can tell which kind
     * of failure happened; the filename and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they report the last status written, even if the
     * instance that wrote it is no longer running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // Override service methods

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set here, because every broadcast in onHandleIntent uses it and onCreate runs
        // before any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish so the file is not cut short; reads and writes of
        // other work are marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isWriting() || loader.isReading())) {
            loader.state = Playlist.PlaylistFile.State.CANCELLED;
        }

        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist;
            String filename;
            Resources resources;

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);

                // The one-day default applies only when the extra is absent; newLoadIntent always
                // sends 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is checked after the load returns, so even a successful load is
                // discarded once the cancel flag is set.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        // AudioService is told first; only then does the playlist become current
                        // and the loaded broadcast go out.
                        AudioService.onPlaylistLoaded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status carried here (STALE, NOT_FOUND or ERROR_LOADING) tells
                        // receivers why nothing was loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                playlist = getCurrentPlaylist();

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The original id is kept because playlist is reassigned below, and error
                // broadcasts still need to name the playlist that failed to expand.
                final Playlist oldPlaylist = playlist;
                final String oldPlaylistId = playlist.id;

                // A missing extra leaves 0, which is not a valid resource id, so getStringArray
                // below would throw Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so with the save flag set
                // savePlaylist is still called and then records ERROR_SAVING.
                final boolean isSaving = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    playlist = null;
                    return;
                } else {
                    if (playlist != null) {
                        resources = getResources();

                        if (resources != null) {
                            // The builder keeps the current id and name, and the tracks come from
                            // four parallel string arrays.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Carry the current playlist's properties over to the expander
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.directoryName = playlist.audioFolder;
                                expander.version = playlist.version;

                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                }

                // If the builder was cancelled during the build, the result is thrown away even
                // when build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // The save runs only after the EXPANDED broadcast, so status moves on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (isSaving) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist
                // or filename.
                setStatus(PlaylistStatus.SAVING);

                playlist = getCurrentPlaylist();
                filename = intent.getStringExtra(EXTRA_FILENAME);

                // Save in file
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, so a cancel takes effect at once
     * instead of waiting behind queued work; the cancel intent is still queued through super and
     * does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels any work that is still
                // running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
