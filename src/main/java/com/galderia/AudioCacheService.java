/*
 * Runs the audio cache as an Android service. It keeps an in-memory index (AudioCacheMap) of
 * downloaded audio, keyed by source URI, and drives separate services that load and save the index
 * file, download audio, and record finished downloads into other index files. Requests arrive as
 * onStartCommand intents or as direct calls on a bound instance. Each worker reports back through
 * local broadcasts, and four inner receivers registered in onCreate turn those into index updates
 * and into this service's own broadcasts. Maps pass between services through the static
 * cachesByName registry, keyed by index file name. When no counted request is active and the index
 * changed since the last confirmed save, the index is saved.
 */
package com.galderia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AdHolder setters and getters at the end of the class forward to the current map and do
 * nothing, or return an empty string, while no map is held.
 */
public class AudioCacheService extends Service implements AdHolder {

    /**
     * Action names that onStartCommand dispatches on; an intent with any other non-null action is
     * accepted and ignored.
     */
    public static final String ACTION_START =
            "com.galderia.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE =
            "com.galderia.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE =
            "com.galderia.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM =
            "com.galderia.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD =
            "com.galderia.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE =
            "com.galderia.AudioCache.action.DELETE";

    /**
     * Extra keys, shared by requests sent to this service, intents this service sends to its
     * workers, and the broadcasts it receives back from them.
     */
    public static final String EXTRA_FILENAME =
            "com.galderia.extra.FILENAME";
    public static final String EXTRA_FILE =
            "com.galderia.extra.FILE";
    public static final String EXTRA_FROM_URI =
            "com.galderia.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE =
            "com.galderia.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY =
            "com.galderia.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT =
            "com.galderia.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_ONLY_IF_CHANGED =
            "com.galderia.extra.ONLY_IF_CHANGED";

    /**
     * Actions of the local broadcasts this service sends to report its own events; each is sent
     * with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_SAVED =
            "com.galderia.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED =
            "com.galderia.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_ERROR =
            "com.galderia.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED =
            "com.galderia.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_STATUS_CHANGE =
            "com.galderia.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADING =
            "com.galderia.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED =
            "com.galderia.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE =
            "com.galderia.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Also read from incoming downloader ERROR broadcasts, so the downloader's message can be
     * passed on unchanged.
     */
    public static final String EXTRA_ERROR_MESSAGE =
            "com.galderia.extra.ERROR_MESSAGE";
    public static final String EXTRA_STATUS =
            "com.galderia.extra.STATUS";
    public static final String EXTRA_TO_PATH =
            "com.galderia.extra.TO_PATH";
    public static final String EXTRA_TIMESTAMP =
            "com.galderia.extra.TIMESTAMP";
    public static final String BROADCAST_DELETED =
            "com.galderia.AudioCache.broadcast.DELETED";
    /**
     * Set in onCreate, and every broadcast helper and receiver registration goes through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver is non-null only while registered; onCreate registers them once and onDestroy
     * unregisters and clears them.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Index file name whose save is in flight, or empty; startSaver uses it to drop a second save
     * of the same name, and only saver results for this name are accepted.
     */
    private String savingFileName;
    /**
     * Index file name whose normal load is in flight, or empty; loadFile uses it to drop duplicate
     * loads, and loader results are matched against it.
     */
    private String loadingFileName;
    /**
     * Name of the index file the current map belongs to; it is empty until setCurrentFile runs,
     * and it is attached to downloader intents so their broadcasts can be matched back.
     */
    private String currentFileName = "";
    /**
     * A load deferred until the running save finishes; each saver result, whatever its outcome,
     * starts it and clears it, and loadFile clears it when it starts the same name directly.
     */
    private String pendingLoadFileName = "";
    /**
     * Optional callback that gets each item status change right after the status broadcast is
     * sent.
     */
    private Listener listener;

    /**
     * URIs whose download was started or reported as downloading here and has not yet ended;
     * created lazily and reset to null once empty, so null means none.
     */
    private Set<String> pendingUrls;

    /**
     * Reports the outcome of a removal from the map: a successful file delete becomes a DELETED
     * broadcast, a failed one an ERROR broadcast carrying the path in the message.
     */
    private AudioCacheMap.RemovalListener removalListener = new AudioCacheMap.RemovalListener() {
        @Override
        public void onRemoved(String uri, String path, boolean removed) {
            if (removed) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created by the field initializer before onCreate runs; switchToFile and merge loads replace
     * it, and onDestroy sets it to null, which is why the public methods check for null.
     */
    private AudioCacheMap cache = new AudioCacheMap(getCacheCapacity(), removalListener);
    private NotificationManager notificationManager;
    /**
     * Set whenever an item status changes or a load completes; hasChanged compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver confirms a save of the file being saved, not when a save is started.
     */
    private long lastSaveTime;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of requests currently holding foreground status; startForegroundWith raises it and
     * releaseForeground lowers it.
     */
    private int foregroundCount;

    /**
     * Entry capacity handed to every AudioCacheMap this service creates.
     */
    static int getCacheCapacity() {
        return 1024;
    }

    /**
     * Every call reuses the same notification id, so a second request updates the existing
     * foreground notification instead of adding another.
     */
    private void startForegroundWith(Notification notification) {
        foregroundCount = foregroundCount + 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Lowers foregroundCount once a request has ended. At zero the index is saved while the
     * service still holds foreground status; only then is the notification removed.
     */
    private void releaseForeground() {
        foregroundCount = foregroundCount - 1;
        if (foregroundCount <= 0) {
            // Clamping keeps extra releases from pushing the count negative: at 0, a release gives
            // -1, which is reset to 0, so the next startForegroundWith counts from 1 again.
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Static, so it outlives a single service instance and is reachable by name from other
     * components; created lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cachesByName;

    /**
     * A null map removes the name instead of storing it, since ConcurrentHashMap does not accept
     * null values; a null or empty name is ignored.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (cachesByName == null) {
            cachesByName = new ConcurrentHashMap<>();
        }
        if (cachesByName != null) {
            if (cache != null) {
                cachesByName.put(fileName, cache);
            } else {
                cachesByName.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything is registered, or when no map is
     * stored under the name.
     */
    public static AudioCacheMap findCache(String fileName) {
        if (fileName == null || fileName.length() <= 0 || cachesByName == null) {
            return null;
        }
        return cachesByName.get(fileName);
    }

    /**
     * Marks are kept in the private "AudioCacheService" preferences under this prefix plus the
     * index file name, so they survive restarts; apply writes them asynchronously.
     */
    private static final String PREF_NOT_FOUND_PREFIX = "notfound_";
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean(PREF_NOT_FOUND_PREFIX + fileName, true);
                editor.apply();
            }
        }
    }
    /**
     * Returns false for a null or empty name and for any name never marked; loadAndMergeDelete
     * uses it to skip files already merged or found missing.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            return prefs.getBoolean(PREF_NOT_FOUND_PREFIX + fileName, false);
        }
        return false;
    }

    /**
     * The map is registered before the intent goes out because the intent carries only the file
     * name. On API 26 and above startForegroundService requires the started service to call
     * startForeground soon after it starts.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (cache == null) {
            return;
        }
        if (fileName.equals(savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.registerCache(fileName, cache);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        savingFileName = fileName;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * With a map already registered under the name, that map is adopted and rewired to this
     * service's listeners; when merge is set, the entries of the map in use are merged into it.
     * Otherwise an empty map is registered under the name and an asynchronous load is started,
     * whose LOADED result calls this method again with merge set. currentFileName is updated last,
     * after the map is chosen.
     */
    private void switchToFile(String fileName, boolean merge) {
        AudioCacheMap fromCache = AudioCacheService.findCache(fileName);
        if (fromCache != null) {
            fromCache.removalListener = removalListener;
            fromCache.statusListener = statusListener;
            if (merge) {
                if (cache != null && fromCache != cache) {
                    fromCache.mergeFrom(cache);
                }
            }
            cache = fromCache;
        } else {
            cache = new AudioCacheMap(getCacheCapacity(), removalListener);
            cache.statusListener = statusListener;
            AudioCacheService.registerCache(fileName, cache);
            loadFile(fileName);
        }
        currentFileName = fileName;
    }

    /**
     * Recording the change time here makes hasChanged true, so the next saveIfChanged writes the
     * index.
     */
    private AdHolder.Listener statusListener = new AdHolder.Listener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(uri, state);
            if (listener != null) {
                listener.onStatusChanged(uri, state);
            }
        }
    };

    /**
     * Saves under currentFileName; with no current name startSaver ignores the call. Because
     * lastSaveTime moves only on a confirmed save, a save that fails or is cancelled leaves
     * hasChanged true.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            long now = System.currentTimeMillis();
            startSaver(currentFileName, cache);
        }
    }

    private void broadcastStatusChange(String uri, CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as the enum constant's name, so receivers get a string rather than
        // the enum.
        intent.putExtra(EXTRA_STATUS, state.name());
        intent.putExtra(EXTRA_FILE, uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Registering first puts the outgoing map under the old name before setCurrentFile replaces
     * it.
     */
    private void saveCurrent() {
        AudioCacheService.registerCache(currentFileName, cache);
        saveCache(currentFileName);
    }

    /**
     * A change at 1000 ms and a confirmed save at 1200 ms give false; a further change at 1300 ms
     * makes it true again.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused for every foreground and progress notification on the "audio_cache"
     * channel, which onCreate creates on API 26 and above; progress updates change the shared
     * builder, and download resets its content text to empty.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns an empty string while no map is held, for example after onDestroy.
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * Same as download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    private void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * The first URI creates the set; isPending and the receivers undo this by removing URIs and
     * nulling the empty set.
     */
    private void addPending(String fromUri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromUri);
    }

    /**
     * Handles FileDownloader broadcasts. A broadcast counts as current when it is tagged with the
     * index file name in use; otherwise it is applied here only if the current map holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String fileName;
            String fromUri;
            PendingIntent autoplayIntent;
            String toPath;

            // true when the broadcast belongs to the cache file currently in use
            boolean current = false;
            fileName = intent.getStringExtra("com.galderia.extra.AUDIO_CACHE_FILENAME");
            if (fileName != null && fileName.equals(currentFileName)) {
                current = true;
            }

            // Marking the URI pending here means the later DOWNLOADED, CANCELLED or ERROR result
            // will release foreground status, even for downloads this service did not start
            // itself.
            if ("com.galderia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.hasItem(fromUri)) {
                        toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPending(fromUri);
                        AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.galderia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.hasItem(fromUri)) {
                        toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Sets the item flag that deleteCached clears again after removing the
                        // file.
                        cache.setItemFlag(fromUri, true);
                        cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay intent is fired only when the downloader echoes the
                        // autoplay flag, and an intent that has already been cancelled is skipped
                        // silently.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Computed before the URI is removed from pendingUrls, because isPending
                        // would return false after the removal.
                        boolean decrement = (current || isPending(fromUri));
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // The DOWNLOADED broadcast goes out before releaseForeground, which can
                        // start a save once the count reaches zero.
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if (decrement) {
                            releaseForeground();
                        }
                    }
                    // This runs even when the branch above already updated the current map because
                    // it holds the URI. It forwards only when the file name, URI and path are all
                    // non-empty, copies the downloader's extras, and then sets the file name, KEY
                    // and PATH explicitly.
                    if (!current) {
                        // the download belongs to another cache file, let the updater record it there
                        toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (fileName != null && !fileName.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent(
                                    "com.galderia.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.galderia.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.galderia.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.galderia.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.galderia.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.hasItem(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.galderia.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.galderia.extra.TOTAL_BYTES", 0L);
                        toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The title is the last path segment: "/music/a/b.mp3" gives "b.mp3". A
                        // backslash is looked for only when there is no slash, and a path with
                        // neither is used whole.
                        String title = "";
                        if (toPath != null) {
                            title = toPath;
                            int n = title.lastIndexOf('/');
                            if (n < 0) {
                                n = title.lastIndexOf('\\');
                            }
                            if (n >= 0) {
                                title = title.substring(n + 1);
                            }
                        }
                        Notification notification =
                                getNotificationBuilder()
                                        .setContentText(title)
                                        .setProgress((int) totalBytes, (int) progressBytes, false)
                                        .build();
                        // Uses the same id as startForeground, so it updates the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.galderia.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.hasItem(fromUri)) {
                        cache.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);

                        // Only downloads that are current or pending here release foreground
                        // status, so a cancel for a download that was never counted leaves the
                        // counter alone.
                        if (current || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            releaseForeground();
                        }
                    }
                }
            }

            if ("com.galderia.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.hasItem(fromUri)) {
                        cache.setItemStatus(fromUri, CacheItem.CacheState.ERROR);

                        String errorMessage =
                                intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A non-empty downloader message is passed on along with the URI;
                        // otherwise the generic error broadcast is sent with an empty file extra.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            errorIntent.putExtra(EXTRA_FILE, fromUri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }

                        if (current || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            releaseForeground();
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses startService rather than startForegroundService, and sets loadingFileName before
     * starting so a second call for the same name is dropped until a result clears it.
     */
    final void loadFile(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (fileName.equals(loadingFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        loadingFileName = fileName;
        startService(intent);

        // Clearing a matching deferred load stops the saver receiver from loading the same file a
        // second time.
        if (fileName.equals(pendingLoadFileName)) {
            pendingLoadFileName = "";
        }
    }

    /**
     * Handles AudioCacheLoader results both for normal loads started by loadFile and for merge
     * loads started by loadAndMergeDelete, which carry MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String fileName;

            if ("com.galderia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName == null || fileName.length() <= 0) {
                    return;
                }
                // Merge load: the other file's registered map takes the current entries and then
                // becomes the current map under currentFileName. The other file is deleted from
                // disk and marked not found, and its registry name is dropped, so the current name
                // ends up holding the combined entries.
                if (intent.getBooleanExtra("com.galderia.extra.MERGE_AND_DELETE", false)) {
                    boolean loaded = false;
                    if (fileName != null && fileName.length() > 0) {
                        if (!fileName.equals(currentFileName)) {
                            AudioCacheMap fromCache = AudioCacheService.findCache(fileName);
                            if (fromCache != null) {
                                loaded = true;
                                if (fromCache != null) {
                                    fromCache.removalListener = removalListener;
                                    fromCache.statusListener = statusListener;
                                    if (fromCache != cache) {
                                        if (cache != null) {
                                            fromCache.mergeFrom(cache);
                                        }
                                    }
                                    cache = fromCache;
                                    AudioCacheService.registerCache(currentFileName, cache);
                                }
                                // Resolves the name inside the app's private files directory,
                                // where the index files are kept.
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The delete runs asynchronously, and its outcome is not used.
                                    new DeleteTask(new DeleteTask.Callback() {
                                        @Override
                                        public void onResult(boolean status) {
                                        }
                                    }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0) {
                                    if (cachesByName != null) {
                                        cachesByName.remove(fileName);
                                    }
                                }
                            }
                        }
                    }
                    // A merged map counts as a change, so the combined index is written by the
                    // next saveIfChanged.
                    if (loaded) {
                        lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                    }
                } else {
                    // A normal load is applied only while its file is still current, so a result
                    // for a file switched away from is ignored.
                    if (fileName != null && fileName.equals(currentFileName)) {
                        switchToFile(fileName, true);
                        if (fileName.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }

            if ("com.galderia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }

            // A merge source that is missing is marked, so loadAndMergeDelete will not ask for it
            // again; a missing file in a normal load is reported as an error only if it is the
            // tracked load.
            if ("com.galderia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra("com.galderia.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        loadingFileName = "";
                    }
                }
            }

            if ("com.galderia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge loads are dropped without a broadcast, and such files are not
                // marked, so a later merge can try again.
                if (!intent.getBooleanExtra("com.galderia.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * fileName must be non-null. No load is started for a file already marked not found or for the
     * current file. loadingFileName is left alone, so merge loads neither block nor are blocked by
     * normal loads.
     */
    public final void loadAndMergeDelete(String fileName) {
        if (fileName.length() <= 0) {
            return;
        }
        if (isMarkedNotFound(this, fileName)) {
            return;
        }
        if (fileName.equals(currentFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra("com.galderia.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Only results for savingFileName are accepted. All three outcomes clear it and start any
     * deferred load, but only SAVED advances lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String fileName;

            if ("com.galderia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSaved(fileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }

            if ("com.galderia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }

            if ("com.galderia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records a download in an index file other than
     * the current one; KEY holds the source URI and PATH the local file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String key;
            String path;

            if ("com.galderia.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.galderia.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                path = intent.getStringExtra("com.galderia.extra.PATH");
                if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }
                // DOWNLOADED is broadcast whether or not the key is pending, but foreground status
                // is released only for pending keys.
                boolean decrement = isPending(key);
                if (decrement) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                }
                AudioCacheService.this.broadcastDownloaded(key, path);
                if (decrement) {
                    releaseForeground();
                }
            }

            if ("com.galderia.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.galderia.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    releaseForeground();
                }
            }

            if ("com.galderia.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.galderia.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    releaseForeground();
                }
            }
        }
    }

    /**
     * fileName must be non-null. If it matches the current name nothing happens. If no name was
     * set yet, the map filled so far is merged into the new file's map. Otherwise the current map
     * is saved and the switch happens without merging. With no map held, for example after
     * onDestroy, the switch is made without merging.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() <= 0) {
            return;
        }
        if (cache != null) {
            if (fileName.equals(currentFileName)) {
                return;
            }
            if (currentFileName == null || currentFileName.length() <= 0) {
                switchToFile(fileName, true);
                return;
            }
            saveCurrent();
        }
        switchToFile(fileName, false);
    }

    public final boolean isDownloaded(String key) {
        if (cache != null) {
            return cache.isDownloaded(key);
        }
        return false;
    }

    /**
     * Null-safe for both the set and the key, so a null URI is never pending.
     */
    final boolean isPending(String key) {
        return pendingUrls != null
                && key != null
                && pendingUrls.contains(key);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets its own binder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the channel is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces the shared EMPTY map if the field holds it, so status changes are never written
        // into the shared EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getCacheCapacity(), removalListener);
        }
        cache.statusListener = statusListener;
        // Each filter also declares CATEGORY_DEFAULT, so broadcasts sent with that category still
        // match.
        if (downloaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.galderia.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.galderia.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.galderia.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.galderia.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.galderia.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.galderia.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.galderia.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.galderia.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Clearing the tracked save here, and the tracked load below, starts the instance
                // with nothing in flight.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.galderia.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.galderia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.galderia.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.galderia.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.galderia.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.galderia.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.galderia.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so worker results arriving during teardown no longer
        // change state.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // A final save can still start, but with the saver receiver gone its confirmation is not
        // received; the saver gets the map through the registry.
        saveIfChanged();
        if (cache != null) {
            // Detaching the listeners means a map still held by the registry or a worker no longer
            // calls back into this destroyed instance.
            cache.statusListener = null;
            cache.removalListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null; START_NOT_STICKY means the system does not
        // restart the service just to deliver a null intent.
        final String action = intent.getAction();
        String fileName;
        if (action.equals(ACTION_START)) {
            return START_NOT_STICKY;
        }
        if (ACTION_SAVE_CACHE.equals(action)) {
            fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Without a file name the current one is used; with neither, saveCache and loadFile
            // ignore the empty name.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // ONLY_IF_CHANGED skips the save when nothing changed since the last confirmed save.
            if (onlyIfChanged) {
                if (!hasChanged()) {
                    return START_NOT_STICKY;
                }
            }
            saveCache(fileName);
        } else if (ACTION_LOAD_CACHE.equals(action)) {
            fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            loadFile(fileName);
        } else if (ACTION_SET_ITEM.equals(action)) {
            // accepted but ignored
        } else if (ACTION_DOWNLOAD.equals(action)) {
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            final PendingIntent autoplayIntent =
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (ACTION_DELETE.equals(action)) {
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCached(fromUri);
        }
        return START_NOT_STICKY;
    }

    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay,
                         final PendingIntent autoplayIntent) {
        // A URI that is already pending returns true without taking foreground status again, so
        // each active download is counted once.
        if (isPending(fromUri)) {
            return true;
        }
        // Foreground status is taken before any check, so every early return below must release it
        // to keep the counter balanced.
        startForegroundWith(getNotificationBuilder().setContentText("").build());
        if (cache == null) {
            releaseForeground();
            return false;
        }
        if (fromUri == null || fromUri.length() <= 0) {
            releaseForeground();
            return false;
        }
        // Without overwrite, an item recorded as downloaded whose file still exists is reported as
        // already cached and goes back to READY; if the file is missing, it is downloaded again.
        if (!overwrite) {
            if (cache.isDownloaded(fromUri)) {
                String toPath = cache.getItemPath(fromUri);
                if (new File(toPath).exists()) {
                    cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    releaseForeground();
                    return true;
                }
            }
        }
        // Returns false when caching is disabled, even though the existing-file check above may
        // already have returned true.
        if (!CacheSettings.isCacheEnabled()) {
            releaseForeground();
            return false;
        }
        // The item is marked QUEUED and given a new path inside the cache directory; the directory
        // is created first because the path will point into it.
        cache.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);
        File dir = new File(cache.getDirectory());
        dir.mkdirs();
        String toPath = cache.createPath(fromUri);
        cache.setItemPath(fromUri, toPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, cache.getItemPath(fromUri));
        intent.putExtra("com.galderia.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // Tagging the intent with the current file name lets the receivers tell, after a later
        // switch, which index file this download belongs to.
        intent.putExtra("com.galderia.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

        if (autoplayIntent != null) {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }

        // The downloader always receives OVERWRITE false; the overwrite argument only decides
        // whether the existing-file check above is skipped.
        intent.putExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> mimeTypeList = new ArrayList<>();
        mimeTypeList.add("text/html");
        intent.putStringArrayListExtra("com.galderia.extra.UNACCEPTABLE_MIME_TYPES",
                mimeTypeList);
        startService(intent);
        // The URI becomes pending only after the downloader has been started; its later
        // DOWNLOADED, CANCELLED or ERROR broadcast releases the foreground count taken above.
        addPending(fromUri);
        return true;
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is held.
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String fromUri) {
        if (cache != null) {
            return cache.hasItem(fromUri);
        }
        return false;
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an empty string for the file extra, so receivers reading EXTRA_FILE get a value and
     * not null.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(AudioCacheService.EXTRA_FILE, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns false when no map is held, the URI is empty, caching is disabled or the item is not
     * marked downloaded. It returns true once a delete is started or the item is reset, and also
     * when the stored path is empty, in which case nothing changes.
     */
    public final boolean deleteCached(final String fromUri) {
        if (cache == null) {
            return false;
        }
        if (fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        if (!CacheSettings.isCacheEnabled()) {
            return false;
        }
        if (!cache.isDownloaded(fromUri)) {
            return false;
        }
        String itemToPath = cache.getItemPath(fromUri);
        if (itemToPath != null && itemToPath.length() > 0) {
            final String path = itemToPath;
            if (new File(path).exists()) {
                // The callback captures the map that held the item, so the result updates that map
                // even if the current map changes before the delete finishes.
                final AudioCacheMap itemCache = cache;
                new DeleteTask(new DeleteTask.Callback() {
                    @Override
                    public void onResult(boolean status) {
                        if (status) {
                            itemCache.setItemFlag(fromUri, false);
                            itemCache.setItemStatus(fromUri, CacheItem.CacheState.READY);
                            AudioCacheService.this.broadcastDeleted(fromUri, path);
                        } else {
                            AudioCacheService.this.broadcastErrorMessage(fromUri,
                                    getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                // If the file is already gone, the item is reset at once and no DELETED broadcast
                // is sent.
                cache.setItemFlag(fromUri, false);
                cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    public final void cancelDownload(String fromUri) {
        if (cache == null) {
            return;
        }
        if (fromUri == null || fromUri.length() <= 0) {
            return;
        }
        // A cancel request is sent only for QUEUED or DOWNLOADING items; the status change and the
        // foreground release follow from the downloader's CANCELLED broadcast.
        CacheItem.CacheState state = cache.getItemStatus(fromUri);
        if (state == CacheItem.CacheState.QUEUED
                || state == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.galderia.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            // Carries the current file name so the CANCELLED broadcast is matched back to this
            // index.
            intent.putExtra("com.galderia.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }

    @Override
    public final void setItemFlag(String fromUri, boolean flag) {
        if (cache != null) {
            cache.setItemFlag(fromUri, flag);
        }
    }

    @Override
    public final void setItemSize(String fromUri, int size) {
        if (cache != null) {
            cache.setItemSize(fromUri, size);
        }
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setItemStatus(fromUri, state);
        }
    }

    @Override
    public final void setItemSizeAndStatus(String fromUri, int size, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setItemSizeAndStatus(fromUri, size, state);
        }
    }

    /**
     * Returns an empty string when no map is held; getItemFile below does the same.
     */
    @Override
    public final String getItemPath(String fromUri) {
        if (cache != null) {
            return cache.getItemPath(fromUri);
        }
        return "";
    }

    @Override
    public final String getItemFile(String fromUri) {
        if (cache != null) {
            return cache.getItemFile(fromUri);
        }
        return "";
    }
}
