/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file, EXPAND
 * rebuilds the current playlist with tracks taken from string-array resources, and SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus in a field and in private
 * SharedPreferences, so static helpers such as readStatus can report progress to components that
 * hold no reference to the service. Results go out as local broadcasts, and loads and expansions
 * are also passed straight to AudioService. The static currentPlaylist holds the playlist that
 * EXPAND and SAVE act on. A CANCEL intent is handled in onStartCommand on the calling thread, so
 * it can stop the loader or builder the worker thread is using.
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

public class Audio587371_PlaylistManager extends IntentService {

    public Audio587371_PlaylistManager() {
        // The simple class name becomes the name of the worker thread that IntentService starts.
        super(Audio587371_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(Context context, String file) {
        Intent intent = new Intent("com.galderia.Audio587371.PlaylistManager.action.LOAD",
                null, context, Audio587371_PlaylistManager.class);
        intent.putExtra("com.galderia.PlaylistManager.extra.FILENAME", file);
        // A maximum age of 0 turns off the freshness check in loadPlaylist, so an intent built
        // here loads the file however old it is; without this extra the handler would fall back to
        // one day.
        intent.putExtra("com.galderia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private Playlist loadPlaylist(String file, long newerThanMilliseconds) {
        Playlist playlist = null;
        // Stored in the field rather than a local so that onStartCommand or onDestroy, running on
        // another thread, can mark this load cancelled.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            PlaylistStatus newStatus = null;
            try {
                // Taken before the load, so time spent reading the file does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(Audio587371_PlaylistManager.this, file);
                // A cancelled load returns null without touching the status; onHandleIntent then
                // sees the cancellation and sets CANCELLED_LOADING.
                if (loader.isCancelled())
                    return playlist;
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // Example with a one-day limit of 86400000: a file stamped two days ago gives an
                // age of 172800000, which exceeds the limit, and a stamp later than now gives a
                // negative age; both end as STALE with a null result.
                long ageMillis = now - loader.timestamp;
                // If newerThanMilliseconds is zero, ignore timestamp
                if (newerThanMilliseconds > 0
                        && (ageMillis < 0 || ageMillis > newerThanMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.toPlaylist(Audio587371_PlaylistManager.this);
                setStatus(PlaylistStatus.FRESH);
                return playlist;
            } catch (FileNotFoundException e1) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e2) {
                e2.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from the two catch blocks, because every path through the try returns,
            // so newStatus is always set here.
            setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * Reads the status last persisted by putStatus and gives UNKNOWN when none has been written;
     * any context can call it, since the service instance is not needed.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The status is kept in SharedPreferences so that other components can read it
        SharedPreferences preferences = context.getSharedPreferences(
                "com.galderia.Audio587371.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String statusString = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf accepts the stored text because putStatus writes status.name(); any other
            // text would make it throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    public static String getActionPrefix() {
        // Every action and broadcast name this class uses begins with this prefix.
        return "com.galderia.Audio587371.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Sets the playlist that later EXPAND and SAVE intents act on; the field is static, so the
        // value outlives any one service instance.
        Audio587371_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String file) {
        boolean saved = false;
        // A null playlist, a null file or an empty file name skips the write and falls through to
        // the ERROR_SAVING branch below.
        if (playlist != null && file != null && !"".equals(file)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in loader like a load, but onDestroy does not mark it cancelled while the
            // status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null)
                return;
            try {
                loader.save(Audio587371_PlaylistManager.this, file);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (saved) {
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(file);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(file, null);
        }
    }

    /**
     * Updates both the in-memory status read by broadcastError and the persisted copy read by
     * readStatus. Callers set it before calling broadcastError so the broadcast carries the new
     * status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    } // setStatus()

    private void broadcastSaved(String file) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.galderia.Audio587371.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.galderia.PlaylistManager.extra.FILENAME", file);
        broadcaster.sendBroadcast(broadcast);
    } // broadcastSaved()

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(
                "com.galderia.Audio587371.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String file, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.galderia.Audio587371.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so the broadcast reports whatever setStatus last stored.
        broadcast.putExtra("com.galderia.PlaylistManager.extra.STATUS", status.name());
        if (file != null)
            broadcast.putExtra("com.galderia.PlaylistManager.extra.FILENAME", file);
        if (playlistId != null)
            broadcast.putExtra("com.galderia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(broadcast);
    } // broadcastError()

    /**
     * @return The currently loaded playlist. May return null.
     */
    static Playlist getCurrentPlaylist() {
        return Audio587371_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Like the two helpers below, this goes by the persisted status, so it reflects the latest
        // step recorded by any instance of this service.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster must exist before any intent is handled; IntentService calls onCreate
        // before it delivers the first intent to onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A read or write in progress is marked cancelled unless the status is SAVING, so a save
        // is not marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isReading() || loader.isWriting()))
            loader.state = Playlist.PlaylistFile.State.CANCELLED;
        if (builder != null && (builder.isStarted() || builder.isRunning()))
            builder.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread one intent at a time, so LOAD, EXPAND and SAVE
        // within one instance run one after another.
        if (intent != null) {
            final String sAction = intent.getAction();
            if ("com.galderia.Audio587371.PlaylistManager.action.LOAD".equals(sAction)) {
                // Set first so that isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String file = intent.getStringExtra("com.galderia.PlaylistManager.extra.FILENAME");
                // Falls back to one day (86400000 ms) when the intent has no MAX_AGE extra;
                // createLoadIntent always supplies 0.
                long newerThanMilliseconds = intent.getLongExtra(
                        "com.galderia.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (file != null && !"".equals(file)) {
                    Playlist playlist = loadPlaylist(file, newerThanMilliseconds);
                    // A cancellation can arrive from onStartCommand while the file is read, so it
                    // is checked after loading and overrides whatever status loadPlaylist set.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(file, null);
                        return;
                    }
                    if (playlist != null) {
                        // status was set in loadPlaylist()
                        AudioService.onPlaylistLoaded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.galderia.Audio587371.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced after AudioService has been handed the
                            // new playlist and before PLAYLIST_LOADED goes out, so receivers can
                            // read it through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.galderia.PlaylistManager.extra.FILENAME", file);
                            broadcast.putExtra("com.galderia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        return;
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.galderia.Audio587371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is the status loadPlaylist chose (NOT_FOUND, STALE or
                        // ERROR_LOADING), so receivers can tell why no playlist came back.
                        broadcast.putExtra("com.galderia.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.galderia.PlaylistManager.extra.FILENAME", file);
                        broadcaster.sendBroadcast(broadcast);
                        return;
                    }
                } else { // if (file == null || "".equals(file))
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                    return;
                }
            } else if ("com.galderia.Audio587371.PlaylistManager.action.EXPAND".equals(sAction)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = "";
                Playlist expanded = null;
                // EXPAND works on the static current playlist, which an earlier LOAD or
                // setCurrentPlaylist must have set; if none is set, it ends in ERROR_EXPANDING
                // with no playlist id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each resource id defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for an id it cannot find, so the sender must
                    // supply all four arrays.
                    int idsResId = intent
                            .getIntExtra("com.galderia.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.galderia.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.galderia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int durationsResId = intent.getIntExtra(
                            "com.galderia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String file = intent.getStringExtra("com.galderia.PlaylistManager.extra.FILENAME");
                    // A null file passes the empty-string test, so with SAVE_AFTER_EXPANDING set
                    // it reaches savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(file)
                            && intent.getBooleanExtra(
                                    "com.galderia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL received before the build starts ends here with CANCELLED_EXPANDING
                    // and the playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {

                            // Kept in the builder field so onStartCommand and onDestroy can cancel
                            // it from another thread.
                            builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (builder != null) {
                                String[] ids = resources.getStringArray(idsResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(durationsResId);
                                // The new playlist keeps the id, name, tag, shuffle and repeat
                                // modes and description of the current one, and its tracks come
                                // from the four resource arrays.
                                builder.tag = playlist.tag;
                                builder.shuffleMode = playlist.shuffleMode;
                                builder.repeatMode = playlist.repeatMode;
                                builder.description = playlist.description;

                                expanded = builder.addTracks(ids, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // Checked after build, so a cancel during addTracks takes precedence over any
                    // result, whether or not expanded was produced.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist; currentPlaylist is
                        // replaced only below.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.galderia.Audio587371.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with LOAD, the current playlist is replaced after AudioService is
                            // notified and before the broadcast is sent.
                            currentPlaylist = expanded;
                            broadcast.putExtra("com.galderia.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // Saving runs after the EXPANDED broadcast and moves the status on to
                        // SAVED or ERROR_SAVING, with its own broadcast.
                        if (saveAfterExpanding)
                            savePlaylist(expanded, file);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if ("com.galderia.Audio587371.PlaylistManager.action.SAVE".equals(sAction)) {
                // savePlaylist replaces this status with SAVED or ERROR_SAVING, each with a
                // matching broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.galderia.PlaylistManager.extra.FILENAME"));
            }
        }

    } // onHandleIntent()

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, before it is queued for onHandleIntent,
        // so a CANCEL can reach work the worker thread is already doing.
        if (intent != null) {
            String sAction = intent.getAction();
            if ("com.galderia.Audio587371.PlaylistManager.action.CANCEL".equals(sAction)) {
                // Cancel right away instead of waiting for the queued intent
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistFile.State.CANCELLED;
                if (builder != null)
                    builder.cancel();
                stopSelf();

            }
        }
        // The CANCEL intent is still passed to IntentService and queued, but onHandleIntent
        // matches no action for it and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so it is shared by every instance and kept after the service is destroyed, for as
     * long as the process lives.
     */
    private static Playlist currentPlaylist;
    /**
     * volatile because the worker thread assigns it and the main thread reads it in onStartCommand
     * and onDestroy.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * volatile for the same reason as loader: assigned during EXPAND on the worker thread and
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistBuilder builder;
    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the persisted status; it is written on the worker thread and read in onDestroy on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL and read by the worker thread in onHandleIntent.
     */
    private volatile boolean cancelled;

}
