/*
 * Runs the screen for one fixed playlist. It builds or loads a Playlist, shows it in a
 * RecyclerView, and drives playback by sending action intents to a bound AudioService. The
 * service's local broadcasts then update the seek bar, time labels, title and play/pause buttons.
 * Expandable track lists are loaded, expanded and saved through Audio587371_PlaylistManager, which
 * passes the list through a static holder and reports back to PlaylistManagerReceiver. Bindings,
 * receivers and the cache sync task are acquired in onStart and released in onStop, while
 * audioService keeps its last reference until onDestroy. Shuffle and repeat modes persist in
 * SharedPreferences, and per-row context menu actions set system sounds, share, show track info or
 * drive AudioCacheService.
 */
package com.galderia;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Lists the tracks of the Audio587371 playlist and controls their playback.
 */
public class Audio587371 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Request codes for the three sound requests. Each is passed as the requestCode of
     * requestPermissions and kept in pendingPermissionType, so onRequestPermissionsResult can tell
     * which sound the user asked for.
     */
    private static final int REQUEST_SAVE_FILE_RINGTONE = 1;
    private static final int REQUEST_SAVE_FILE_NOTIFICATION = 2;
    private static final int REQUEST_SAVE_FILE_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * sound request that was waiting.
     */
    private static final int REQUEST_ACTION_MANAGE_WRITE_SETTINGS = 50;
    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog. Dialog ids
     * and request codes are separate namespaces, so sharing the value 2 with a request code does
     * not clash.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static boolean shouldResume = true;
    /**
     * SharedPreferences file that stores the shuffle and repeat modes under PLAYLIST_MODE and
     * REPEAT_MODE, written as enum names and read back with valueOf.
     */
    private static final String PREFS_FILE = "com.galderia.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Local broadcast actions that AudioServiceReceiver is registered for in onStart; each branch
     * of its onReceive handles one of them.
     */
    private static final String STATE_CHANGED = "com.galderia.broadcast.STATE_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED = "com.galderia.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED = "com.galderia.broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED = "com.galderia.broadcast.TRACK_CHANGED";
    private static final String ERROR = "com.galderia.broadcast.ERROR";

    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getThemeId, and it is passed to
     * AppUtils.getAppName when share text falls back to the app name.
     */
    int themeStyle = -1;

    /**
     * Static, so one checker instance serves every instance of this activity; isParentReachable
     * delegates to it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 in both means no sound request is waiting. They carry the request type and playlist index
     * across the rationale dialog, the system settings screen and the permission result, and every
     * exit path resets them to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Last text put in the title view by setTrackTitle. It is saved in the instance state, and
     * refreshPlaybackUi and the receivers check it to decide whether a now-playing title may
     * replace what is shown.
     */
    private String statusText;

    /**
     * Toolbar swatch color most recently applied as the controls panel background.
     */
    private int toolbarColor;

    /**
     * Created on first use by showToast and reused after that.
     */
    private Toast toast = null;

    /**
     * Start values only: applyThemeColors overwrites primaryColor when a toolbar theme or swatch
     * color is available, and always derives secondaryColor from primaryColor.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * bindRequested turns true as soon as bindService is called, and serviceBound only once the
     * connection reports in. onStop unbinds when either is set, so a bind still in flight is
     * released too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * Same pair of flags for the cache service. cacheBound also decides whether offline entries
     * are added to the context menu.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;

    /**
     * Local broadcast manager through which all three receivers are registered and unregistered.
     */
    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Switches for the per-row context menu entries and their handlers. shareActionEnabled
     * separately decides whether the toolbar share action is pinned or removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Cached lookups of the title and time views, filled lazily by the setters below; titleView is
     * set to null in onStop and in playTrack so it is looked up again.
     */
    private TextView titleView;

    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Kept in fields because updatePlayPauseButtons swaps their visibility on every state change.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Whether the next blinker run shows the current time label; flipped on every run.
     */
    private boolean blinkVisible = false;

    /**
     * Built with no arguments while the activity is constructed, so it posts to the main thread;
     * lookup callbacks use it to update dialogs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each run flips the current time label between visible and invisible, which makes it blink
     * while playback is paused. resetBlinkingText stops the blinker and makes the label visible
     * again.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Root of the inflated track info layout, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * showingTrackInfo survives rotation through the saved state. pendingTrackItem is the item
     * whose info is being fetched and pendingTask is its running lookup; both are cleared when the
     * lookup ends or is cancelled.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTask;
    /**
     * Compared with a live stream's location in isDifferentHtml; when they are equal, no lookup
     * task is started and an empty result is shown. Being volatile, a write from any thread is
     * visible to the others.
     */
    volatile String lastBadHtml;
    /**
     * Texts shown in the track info dialog; each section stays hidden while its string is null or
     * empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * Row list of the playlist; its adapter is created or updated by refreshAdapter, and the
     * layout manager is used to save and restore the scroll position.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean retaining;

    /**
     * playlistExpandable: the track arrays must go through the playlist manager. needsRefresh
     * keeps the refresh action in the menu. refreshAnimating records a request to animate that
     * action before the menu item exists.
     */
    private boolean playlistExpandable;
    private boolean needsRefresh;
    private boolean refreshAnimating;
    private MenuItem refreshMenuItem;

    /**
     * List shown by the adapter. When it matches the service's list, it may be swapped for the
     * service's own instance so that index and state changes are shared.
     */
    private Playlist playlist;
    /**
     * Background reconciliation of cache entries, started when the cache service connects and
     * cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AdHolder pendingLoader;

    /**
     * autoPlayTrack holds the index from the launch intent's AutoPlayTrack extra, -1 for none. It
     * is used once, by refreshAdapter or onServiceConnected, whichever first has both a playlist
     * and the service. When autoPlayPending is set, track 0 is requested the same way.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout and toolbar are set up by the superclass, so the views looked up below
        // already exist.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio587371_activity_title);
        // Inflates the controls layout in place of the stub. NO_ID lets the inflated root keep the
        // id from its own layout. The stub is hidden only if inflation returns no view.
        final ViewStub container = (ViewStub)findViewById(R.id.music_controls);
        if (container != null) {
            container.setLayoutResource(R.layout.music_controls);
            container.setInflatedId(View.NO_ID);
            final View panel = container.inflate();
            if (panel == null) {
                container.setVisibility(View.GONE);
            }
        }
        // Only play and pause are stored in fields. The other buttons just need this activity as
        // their click listener, and onClick tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        final ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        final ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        final ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so it can skip relayouts of itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeStyle == -1) {
            themeStyle = AppUtils.getThemeId(this);
        }

        // True when a track info lookup was running at save time. Together with showingTrackInfo
        // it decides the maximum age passed to loadPlaylist below.
        boolean restoredTrackInfoShowing = false;
        if (savedInstanceState != null) {
            // Keys must match those written in onSaveInstanceState; missing strings restore as
            // null and the scroll offset as 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoredTrackInfoShowing = (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // A refresh animation requested before the save is restarted by onCreateOptionsMenu
            // once the menu exists again.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = getIntent();
        // Only a fresh launch reads the auto-play request, so recreating after rotation does not
        // start the track a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the playlist manager is idle, the list is either requested from it (expandable
        // track arrays) or built right here from the resource arrays. While it is still loading or
        // expanding, no new request is sent; its result reaches PlaylistManagerReceiver, which
        // onStart registers.
        if (!Audio587371_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio587371_track_types, R.array.Audio587371_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // 86,400,000 ms is 24 hours, passed as the maximum age of a saved playlist. While
                // track info is shown or was being fetched, zero is passed instead.
                loadPlaylist(!showingTrackInfo && !restoredTrackInfoShowing? 86400000L: 0L);
            } else {
                // Non-expandable lists are built at once with AUTOMATIC expansion and the
                // effective shuffle and repeat modes, then shown by refreshAdapter. The tag
                // records this activity's class name.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.directoryName = "Audio587371/playlist_10";
                final Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio587371_track_files, R.array.Audio587371_track_titles, R.array.Audio587371_track_descriptions, R.array.Audio587371_track_types);
                tracksBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                tracksBuilder.shuffleMode = getEffectiveShuffleMode();
                tracksBuilder.repeatMode = getEffectiveRepeatMode();
                tracksBuilder.tag = this.getClass().getName();
                playlist = tracksBuilder.build();
                refreshAdapter();
            }
        } else {
            // Only a fresh start recomputes these flags; after rotation they come from the saved
            // state.
            if (savedInstanceState == null) {
                playlistExpandable = needsRefresh = Playlist.isExpandable(this, R.array.Audio587371_track_types, R.array.Audio587371_track_files);
            }
            // With no menu yet, this only sets refreshAnimating, and onCreateOptionsMenu starts
            // the animation later.
            if (Audio587371_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Rotation of the default display, recorded once here.
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the primary color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Yes and No share one listener, which tells them apart by its which argument. Back or an
     * outside tap goes to cancelListener instead.
     */
    private void showChoiceDialog(String question, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this))
                .setMessage(question)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Tints the player controls. A color of -1 means read the primary color of the toolbar theme;
     * if that theme attribute is unset, primaryColor keeps its previous value. The secondary color
     * for the shuffle and repeat indicators is derived from the primary one through the toolbar
     * theme, and equals it when there is no such theme.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolThemeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolThemeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int toolThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolThemeId), primaryColor);
        }
        // SRC_IN paints each icon in the tint and keeps only the icon's alpha shape.
        final ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        final TextView time_current = (TextView)findViewById(R.id.time_current);
        if (time_current != null) {
            time_current.setTextColor(primaryColor);
        }
        final ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView time_total = (TextView)findViewById(R.id.time_total);
        if (time_total != null) {
            time_total.setTextColor(primaryColor);
        }
    }

    /**
     * Returns false for a null location, so a live item without a location shows the empty result
     * rather than starting a lookup. Any other string that differs from lastBadHtml returns true,
     * including when lastBadHtml is null.
     */
    private boolean isDifferentHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Asks the playlist manager to read the saved playlist file. The outcome arrives at
     * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.galderia.Audio587371.PlaylistManager.action.LOAD", null, this, Audio587371_PlaylistManager.class);
        loadIntent.putExtra("com.galderia.PlaylistManager.extra.FILENAME", "Audio587371_playlist.json");
        loadIntent.putExtra("com.galderia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /** Ends the lookup, so a state save no longer restarts it. */
    void clearTrackInfo() {
        pendingTask = null;
        pendingTrackItem = null;
    }

    /** The track info dialog shows its new strings from the top. */
    void setTrackInfoStrings() {
        trackInfoScrollY = 0;
    }

    /**
     * removeDialog discards the managed progress dialog, so the next showDialog for it builds a
     * fresh one through onCreateDialog.
     */
    void hideTrackInfoProgress() {
        removeDialog(DIALOG_GETTING_TRACK_INFO);
    }

    // Fills the track info fields and shows the track info dialog via the handler.
    void showTrackInfo(final AudioItem item, final AudioResult result) {
        // Cleared before posting, so a state save from now on no longer records a finished lookup.
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread. The progress dialog is removed before the info
                    // dialog opens, so the two are never shown together.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String ts = "";
                    // The check against AudioResult.empty() compares references, and only a result
                    // that passes it fills the stream statistics. For item title "Radio" and
                    // stream title "Song", the title becomes "Radio", two line separators, then
                    // "Song"; an empty stream title leaves just "Radio".
                    if (result != null && result != AudioResult.empty()) {
                        String sp = System.getProperty("line.separator");
                        trackInfoTitle = (result.getStreamTitle().length() > 0) ? item.title + sp + sp + result.getStreamTitle() : item.title;
                        // Five lines joined by the platform line separator: online or offline from
                        // streamStatus, current with unique listeners, peak, maximum, and bitrate.
                        ts = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + sp
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + sp
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + sp
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + sp
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = ts;
                    // Cleared so onPrepareDialog hides these sections instead of showing values
                    // left from an earlier track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The new info opens scrolled to the top. showDialog then runs
                    // onPrepareDialog, which reads all of these fields.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentHtml(item.location);
                }
            });
        }
    }

    /**
     * Records the request, then either runs it at once if writing to storage is already granted,
     * or asks for that permission. The request code is the type itself, so
     * onRequestPermissionsResult knows which sound to set and reads the index from
     * pendingPermissionIndex.
     */
    private void handleWriteStoragePermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the platform reports that the user declined
            // before. Yes repeats the request with the stored type; No or cancel forget the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio587371.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // A type other than the three request codes matches no case and only clears the
            // pending values.
            switch (type) {
                case REQUEST_SAVE_FILE_RINGTONE:
                    setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SAVE_FILE_NOTIFICATION:
                    setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SAVE_FILE_ALARM:
                    setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Offers to open the system screen where the user can let this app change system settings. Its
     * result comes back to onActivityResult under REQUEST_ACTION_MANAGE_WRITE_SETTINGS, which
     * continues with the storage step using the stored type and index.
     */
    private void handleWriteSettingsPermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A package URI opens the settings page of a single app rather than the
                        // general list.
                        intent.setData(Uri.parse("package:com.galderia"));
                        startActivityForResult(intent, REQUEST_ACTION_MANAGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

    /**
     * Applies the mode to both the activity's playlist and the service's list, which may be
     * separate objects, then updates the indicator, stores the mode and shows an optional toast. A
     * null or empty toastMessage shows nothing; the menu items rely on this.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when there is no activity list, or when
                // hasSameOrder reports that its order differs from the activity's list.
                if ((playlist != null) ? !p.hasSameOrder(playlist) : true) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so a later getEffectiveShuffleMode reads the new
                // value.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it with the primary color; any other mode sets the
     * plain shuffle icon with the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color = secondaryColor;
            switch (mode) {
                case SHUFFLE:
                    color = primaryColor;
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service and the activity playlist are updated separately because they may be different
     * instances; the mode is then stored and shown the same way as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS get the primary tint with the repeat-one and repeat icons. OFF gets
     * the repeat icon with the secondary tint, so only the color tells ALL_TRACKS from OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color = secondaryColor;
            switch (mode) {
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                case OFF:
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when playing is true and the
     * service is playing this list, so playback of another screen's list still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent screens, read from an array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A primaryColor of -1 means the swatch has no color, and the panel background stays as it is.
     * The accent color then becomes the controls' primary tint, where -1 again falls back to the
     * toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio587371_activity_title);
    }

    private static String getAnalyticsEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private int displayRotation = -1;

    /**
     * Runs each time the menu is shown and checks the entries that match the effective modes. Any
     * shuffle mode other than SEQUENTIAL checks the on entry. A repeat mode without its own case
     * checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            final SubMenu submenu = shuffle.getSubMenu();
            if (submenu != null) {
                final MenuItem i = submenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (i != null) {
                    i.setChecked(true);
                }
            }
        }
        final MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            final SubMenu submenu = repeat.getSubMenu();
            if (submenu != null) {
                final Playlist.RepeatMode mode = getEffectiveRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                final MenuItem item = submenu.findItem(id);
                if (item != null) { item.setChecked(true); }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The share action is either pinned to the toolbar with its icon or removed. The refresh
        // item stays only while needsRefresh is set. If an animation was requested before the menu
        // existed, it starts now that refreshMenuItem is known.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Repeat entries count as handled only when a playlist exists. Shuffle entries apply the
        // mode but leave handled false, so the superclass also receives the item.
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshAdapter can restore it
                // when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                // Scrolls to the track the service plays from this list; otherwise reports that
                // there is no current track.
                if (isPlayingCurrentPlaylist() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.stop:
                // Stop goes through the service's own stop action.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
                // Share text prefers what the service is playing: its now-playing text, unless
                // that equals the no-track string, followed by a space and the web location of its
                // current item. Without a service track, the activity playlist's current item is
                // described. The app name is the last fallback.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebLocation()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.location;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem currentItem = playlist.getCurrentItem();
                    shareText = describeTrack(currentItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeStyle));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * If the menu item exists, its action view is expanded and nothing is left pending. Otherwise
     * refreshAnimating is set, so onCreateOptionsMenu expands it once the item is created;
     * onSaveInstanceState stores the flag across rotation.
     */
    private void startRefreshAnimation() {
        boolean animate = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            animate = false;
        }
        refreshAnimating = animate;
    }

    /**
     * Collapses the action view if it exists and drops any pending animation request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // The request code tells the sound type, and the track index comes from
        // pendingPermissionIndex. An empty grantResults, as from an interrupted request, or a
        // denial sets nothing. The pending values are cleared in every case.
        switch (requestCode) {
            case REQUEST_SAVE_FILE_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SAVE_FILE_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SAVE_FILE_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the user returns from the system settings screen, the permission is checked again
        // instead of relying on resultCode. If it is now allowed and a request is waiting, the
        // storage step follows; otherwise the request is dropped.
        if (requestCode == REQUEST_ACTION_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    handleWriteStoragePermission(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            // Play always targets the list shown here, because the service receives this playlist
            // before the play action is sent.
            if (id == R.id.play) {
                if (audioService != null && playlist != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays from the playlist's current index. The service is handed this playlist first and its resume position is
                    // reset.
                    intent.putExtra("com.galderia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galderia.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, the step is left to the service. Otherwise
                // only the local current index moves and the rows are redrawn so the highlight
                // follows, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes, with a toast naming the new state.
                if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
                // OFF.
                switch (getEffectiveRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding it. Then
        // releases all that onStart acquired: the cache sync task, both service bindings and the
        // three receivers.
        super.onStop();
        if (playlistExpandable && (!Audio587371_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached title view and seek bar are dropped so they are looked up again later. While
        // seekBar is null, progressRunnable stops scheduling itself. audioService is kept until
        // onDestroy.
        titleView = null;
        seekBar = null;
        // Also clears refreshAnimating.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled, so the AsyncTask skips onPostExecute and its result never
        // reaches this destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        // The player type is read again on every start. The audio service is bound with its START
        // action; BIND_AUTO_CREATE creates it if it is not running.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.galderia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galderia.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        // LocalBroadcastManager delivers only broadcasts sent inside this app's process. Each
        // receiver is registered only if it is absent, matching onStop, which unregisters and
        // nulls them.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(STATE_CHANGED);
            filter.addAction(NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(POSITION_CHANGED);
            filter.addAction(TRACK_CHANGED);
            filter.addAction(ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galderia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galderia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.galderia.Audio587371.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galderia.Audio587371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galderia.Audio587371.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galderia.Audio587371.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galderia.Audio587371.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // With audioService still null, as on the first start, this shows the idle state;
        // onServiceConnected refreshes again once the service is bound.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        // Coming back from the background with an expandable list, the manager's last status
        // decides: EXPANDED expands again, SAVED reloads the file with the 24-hour maximum age,
        // and any other status does nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio587371_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause, so refreshAdapter reopens the list at the same row.
        saveListPosition();
        retaining = false;
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Looked up again in refreshPlaybackUi and set to null in onStop. progressRunnable and the
     * POSITION_CHANGED branch do nothing while it is null.
     */
    private SeekBar seekBar;

    /**
     * Brings the controls in line with the service. Without a seek bar nothing else is touched.
     * With no service, or one that plays another list, the idle state is shown and the rows are
     * redrawn. Otherwise the bar takes the service's duration as its maximum and its position as
     * progress.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlinkingText();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The now-playing text replaces the title only when no title view is cached, no text
            // is recorded, or the no-track text is shown, so a title or error message already
            // shown stays.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int pos = audioService.getCurrentPosition();
            // A position or duration of -1 shows as 0:00.
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormat.format(pos));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int duration = audioService.getDuration();
            setTotalTimeText((duration != -1) ? TimeFormat.format(duration) : "0:00");
            // Starts the once-per-second polling only while the service plays.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }
        // A user drag seeks only when this list is the one playing, but the time label follows the
        // thumb either way. Calls to setProgress in code pass fromUser false and never seek.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Polls the position once per second while the service reports playing. It stops scheduling
     * itself when playback stops or seekBar is null, and refreshPlaybackUi restarts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    private void setTrackTitle(final String text) {
        // Recorded first, so statusText matches the title even when the view cannot be found.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Both time setters look their view up once and ignore a layout without it.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Needed whenever playback leaves the paused state, because the blinker may have left the
     * label invisible.
     */
    private void resetBlinkingText() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The pending item is saved so onCreate can tell that a lookup was interrupted. The scroll
        // offset is written only while the info dialog is open; otherwise TrackInfoScrollY is
        // absent and restores as 0.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Null or empty messages are ignored. One Toast object is reused, so consecutive messages
     * update it instead of queuing separate toasts.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * The playlist goes through the manager's static holder, since the SAVE intent carries only
     * the file name, and it is set before the request starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.galderia.Audio587371.PlaylistManager.action.SAVE", null, this, Audio587371_PlaylistManager.class);
        saveIntent.putExtra("com.galderia.PlaylistManager.extra.FILENAME", "Audio587371_playlist.json");
        Audio587371_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException,
     * so callers pass only the three types.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item, and
     * for ringtones a phone radio. Each failure shows a toast and stops. The actual work runs in
     * SetRingtoneService, which gets the item, the audio folder and the type.
     */
    private void setItemAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A device without a phone radio cannot ring, so only the ringtone type is
                    // refused there.
                    if ((!hasPhoneService()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.galderia.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.galderia.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.galderia.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from Android 6.0 (API 23), so earlier versions
        // count as allowed.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true : Settings.System.canWrite(this));
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having a phone; PHONE_TYPE_NONE means the device
        // has no voice radio.
        boolean result = true;
        final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public final void onItemClick(int position) {
        // RecyclerView reports NO_POSITION, which is -1, for rows no longer bound, so negative
        // positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onContextMenuCreate(ContextMenu menu, int position) {
        // Every entry gets the row position as its item id, and its group id selects the action.
        // onContextItemSelected reads both, so the two sets of group numbers must stay in step.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6, track info, is offered only for a row that has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // Offline-cache entries, handled in onContextItemSelected as groups 11 to 19.
            if (cacheBound) {
                // The last argument is true only when this row is the current track of the service
                // playing this list and playback is not stopped.
                AudioCacheHelper.addOfflineEntries(menu, position, item, audioCacheService,
                        isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position) && !audioService.isStopped());
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set in onContextMenuCreate; -1 falls through to the
        // superclass.
        final int audioId = item.getItemId();
        if (audioId != -1) {
            final int groupId = item.getGroupId();
            if (groupId != 6) {
                boolean logEvent = false;
                switch (groupId) {
                    // For ringtone, notification and alarm, the flow goes straight to the storage
                    // permission when settings can be written, and otherwise first sends the user
                    // to the system settings screen.
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                handleWriteStoragePermission(REQUEST_SAVE_FILE_RINGTONE, audioId);
                            } else {
                                handleWriteSettingsPermission(REQUEST_SAVE_FILE_RINGTONE, audioId);
                            }
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                handleWriteStoragePermission(REQUEST_SAVE_FILE_NOTIFICATION, audioId);
                            } else {
                                handleWriteSettingsPermission(REQUEST_SAVE_FILE_NOTIFICATION, audioId);
                            }
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                handleWriteStoragePermission(REQUEST_SAVE_FILE_ALARM, audioId);
                            } else {
                                handleWriteSettingsPermission(REQUEST_SAVE_FILE_ALARM, audioId);
                            }
                        }
                        break;
                    // Shares one row's description, with the app name as fallback when
                    // describeTrack returns an empty string.
                    case 4:
                        if (shareEnabled) {
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem track = playlist.getItem(audioId);
                                if (track != null) {
                                    String text = describeTrack(track);
                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to, AppUtils.getAppName(this, themeStyle));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    // Downloads the track, then plays it. The download gets a PendingIntent for
                    // the service's PLAY action with the track index, playlist id, manager action
                    // prefix, title, and a nested PendingIntent that reloads the playlist file.
                    // Only web, non-live tracks qualify.
                    case 11:
                        if (playlist != null) {
                            final AudioItem track = playlist.getItem(audioId);
                            if (track != null && track.hasWebLocation() && (!track.type.isLiveStream())) {
                                // Fresh request codes keep these PendingIntents distinct, because
                                // the platform treats PendingIntents whose intents differ only in
                                // extras as the same one.
                                final int downloadId = RequestCodes.next();
                                final Playlist currentPlaylist = playlist;
                                final String title = track.title;
                                final Intent autoplayIntent = new Intent("com.galderia.audio.action.PLAY",
                                        null, this, AudioService.class);
                                autoplayIntent.putExtra("com.galderia.extra.TRACK_INDEX", audioId);
                                autoplayIntent.putExtra("com.galderia.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    autoplayIntent.putExtra("com.galderia.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                autoplayIntent.putExtra("com.galderia.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio587371_PlaylistManager.getActionPrefix());
                                if (title != null && (!title.isEmpty())) {
                                    autoplayIntent.putExtra("com.galderia.extra.TITLE", title);
                                }
                                final Intent loadIntent = Audio587371_PlaylistManager.createLoadIntent(this, "Audio587371_playlist.json");
                                autoplayIntent.putExtra("com.galderia.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                final PendingIntent pendingIntent = PendingIntent.getService(this, downloadId, autoplayIntent, 0);
                                if (pendingIntent != null) {
                                    // A bound cache service is called directly; otherwise the same
                                    // request goes as a DOWNLOAD intent that starts the service.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(track.location, false, true, pendingIntent);
                                    } else {
                                        final Intent intent = new Intent("com.galderia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.galderia.extra.FROM_URI", track.location);
                                        intent.putExtra("com.galderia.extra.AUTOPLAY", true);
                                        intent.putExtra("com.galderia.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }
                                    logEvent = true;
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Download without auto-play, with the same eligibility rules and the same
                    // bound or unbound paths.
                    case 12:
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(audioId);
                            if (track != null && track.hasWebLocation() && (!track.type.isLiveStream())) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(track.location);
                                } else {
                                    final Intent intent = new Intent("com.galderia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.galderia.extra.FROM_URI", track.location);
                                    intent.putExtra("com.galderia.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    // Cancelling needs the bound cache service; without it the selection does
                    // nothing.
                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem track = playlist.getItem(audioId);
                            if (track != null) {
                                audioCacheService.cancelDownload(track.location);
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        playTrack(audioId);
                        logEvent = true;
                        break;
                    // Pause and stop act only on the row that is the current track of the service
                    // playing this same list, and switch auto-play off first.
                    case 16:
                        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(audioId)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(audioId)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    // For the current track, playback seeks to the start and the cached size is
                    // reset to 0. For any other row, only the cached size is reset. The rows are
                    // redrawn whenever something changed.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(audioId)) {
                                audioService.playerType = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemSize(playlist.getLocation(audioId), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getLocation(audioId), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Deletes the cached copy, directly or through a DELETE intent when the
                    // service is not bound.
                    case 19:
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(audioId);
                            if (track != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCached(track.location);
                                } else {
                                    final Intent intent = new Intent("com.galderia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.galderia.extra.FROM_URI", track.location);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
                if (logEvent) {
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (playlist != null) {
                // pendingTrackItem must be set before showDialog, because onPrepareDialog reads it
                // to start the lookup.
                AudioItem audioItem = playlist.getItem(audioId);
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: onCreateDialog runs only the first time an id is shown or after
        // removeDialog, and onPrepareDialog runs on every showing, so per-track content is filled
        // there.
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                final View contentView = factory.inflate(R.layout.audio_track_info, null);
                // Kept so onPrepareDialog and onSaveInstanceState can reach the dialog's views.
                trackInfoView = contentView;
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(contentView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so onPrepareDialog and
                                // onSaveInstanceState stop treating the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog also cancels the running lookup and forgets its
                // item; with no lookup running, nothing is done.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView descriptionText;
        View descriptionHeading;
        View descriptionLine;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                // For live streams, a lookup starts only when the location passes isDifferentHtml;
                // otherwise the dialog opens at once with an empty result, that is, title and
                // description only.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isDifferentHtml(item.location)) {
                            pendingTrackItem = item;
                            final StreamInfoTask streamTask = new StreamInfoTask(new ResolverListener(this, item));
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{ item.location });
                        } else {
                            showTrackInfo(item, AudioResult.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoLoadListener callback = new TrackInfoLoadListener(this, item);
                        // An asset's path is the playlist folder plus the location, for example
                        // folder "audio" and location "a.mp3" give "audio/a.mp3". A null or empty
                        // folder leaves "a.mp3".
                        if (item.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(callback);
                            pendingTask = assetTask;
                            try {
                                final String uri = item.location;
                                final String folder = playlist != null ? playlist.audioFolder : null;
                                final String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                                assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                            }
                            catch (IOException e) {
                                // If the asset cannot be opened, the lookup state is cleared and a
                                // TrackInfoShowTask for the item is posted instead.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoShowTask(this, item));
                                }
                            }
                        } else {
                            final FileInfoTask fileTask = new FileInfoTask(callback);
                            pendingTask = fileTask;
                            fileTask.execute(new String[]{ item.location });
                        }
                    }
                } else {
                    // With no pending item, such as after a restore that had none, only an error
                    // toast is posted.
                    if (handler != null) {
                        handler.post(new UnableToLoadToast(this));
                    }
                }
                break;
            case DIALOG_TRACK_INFO:
                // Filled only while showingTrackInfo is set; a dialog reopened after it was
                // cleared keeps its old views.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            // An empty or null title shows the no-title string instead.
                            titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }
                        final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        // In each section below, the heading, the line view and the text are shown
                        // together only when the string is non-empty; otherwise all three are
                        // GONE, so no empty headings remain.
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }
                        final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        final View albumLine = trackInfoView.findViewById(R.id.album_line);
                        final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }
                        final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        final View yearLine = trackInfoView.findViewById(R.id.year_line);
                        final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so it runs after the new text is laid out. Before
                                    // layout the ScrollView has no content height, and scrollTo
                                    // would be clamped to 0.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * A non-empty result is wrapped in the listening_to string. The title is followed by the non-empty
     * album, year and artist in that order. For example, "Song", "A", "1999", "B" gives "Song (A,
     * 1999, B)", and an artist alone gives "Song (B)". Web items add their uri. Without a title,
     * the uri alone is used.
     */
    private String describeTrack(AudioItem item) {
        String trackName = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String year = item.year;
                final String artist = item.artist;
                final boolean hasAlbum = (album != null && album.length() > 0) ? true : false;
                final boolean hasYear = (year != null && year.length() > 0) ? true : false;
                final boolean hasArtist = (artist != null && artist.length() > 0) ? true : false;
                if (hasAlbum || hasYear || hasArtist) {
                    trackName = title + " (";
                    if (hasAlbum) {
                        trackName += album;
                        if (hasYear) {
                            trackName += (", " + year);
                            if (hasArtist) {
                                trackName += (", " + artist);
                            }
                        } else if (hasArtist) {
                            trackName += (", " + artist);
                        }
                    } else if (hasYear) {
                        trackName += year;
                        if (hasArtist) {
                            trackName += (", " + artist);
                        }
                    } else if (hasArtist) {
                        trackName += artist;
                    }
                    trackName += ")";
                } else {
                    trackName = title;
                }
                if (item.hasWebLocation()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.location;
                }
            } else {
                trackName = (item.location != null && item.location.length() > 0)
                        ? item.location
                        : "";
            }
        }
        // An empty name stays empty, unwrapped, so callers can spot it and use their app-name
        // fallback.
        final String listeningTo = trackName.length() > 0 ? getString(R.string.listening_to, trackName) : trackName;
        return listeningTo;
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The index is set first, so the adapter highlights the row even if no service is
            // available to play it.
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The row comes from the adapter, and nothing is sent when the adapter or item is missing
        // or there is no service.
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                // The service receives this playlist with auto-play off, then a PLAY action for
                // the index.
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoPlay(false);
                Intent autoplayIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                autoplayIntent.putExtra("com.galderia.extra.TRACK_INDEX", trackIndex);
                startService(autoplayIntent);
                // Cleared so the next setTrackTitle looks the view up again.
                titleView = null;
                // If the service is not bound yet, binding with the same intent makes
                // onServiceConnected run refreshPlaybackUi; otherwise the controls refresh now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(autoplayIntent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // Null-safe; list identity is decided by isSameAs.
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    // Takes over the playing position and state of the service's playlist when the new playlist matches it.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.prepare();
                // If the service's list does not match the old activity list, it must be the same
                // list as the new one; otherwise the service keeps its list untouched. The index
                // comes from the service's list while it still points at the service's current
                // item. Otherwise the item is looked up in the new list, first as an item, then by
                // location; if it now sits at 5, indexOf gives 5.
                if (!playingPlaylist.matches(playlist)) {
                    if (!playingPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = playingPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(playingPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.location);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a list, then the new
                // instance replaces the service's list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Runs on the main thread once binding completes; the service object comes from the
            // binder's serviceReference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A service paused on this list makes the time label blink at once.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist playingPlaylist = audioService.getPlaylist();
                    // A service without tracks takes this list. A service playing the same list
                    // wins instead: the activity and the adapter adopt its instance, so index and
                    // state changes made on either side are shared. A different non-empty list is
                    // left playing.
                    if (playingPlaylist == null || playingPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(playingPlaylist)) {
                        playlist = playingPlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingPlaylist);
                        }
                    }
                    // The launch request is used here if refreshAdapter has not used it yet, and
                    // then cleared.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Sets the cache service's current file, merges this screen's own cache file into it,
            // and then starts the reconciliation task.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMergeDelete("Audio587371_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio587371.this;
            cacheSyncTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // audioCacheService itself keeps its last reference.
            pendingLoader = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's list, so another
            // screen's playback does not change these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if (STATE_CHANGED.equals(action)) {
                String stateValue = intent.getStringExtra("com.galderia.extra.STATE");
                intent.getIntExtra("com.galderia.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant for
                // valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                    // Stopped resets the bar, the time, the buttons and the blinking. The title is
                    // cleared unless it shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlinkingText();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing already shows pause and the new now-playing text, with the
                    // position at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinkingText();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing does a full refresh, which also restarts the once-per-second
                    // polling.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlinkingText();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their per-row state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (POSITION_CHANGED.equals(action)) {
                // Position updates are dropped while no seek bar is cached.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.galderia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
            } else if (NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.galderia.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string. A non-empty text becomes blank when
                // the service is stopped and a title other than no-track is shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if ((state != null && state == AudioService.PlaybackState.Stopped)
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (ERROR.equals(action)) {
                // Errors go into the title; refreshPlaybackUi then keeps that text when it next
                // runs.
                String errorMessage = intent.getStringExtra("com.galderia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.galderia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galderia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private void expandPlaylist() {
        // Asks the manager to build the full list from the four resource arrays. The builder set
        // up here, with this screen's folder, modes and tag, is passed through the static holder,
        // and the manager is asked to save the file once expansion finishes. The refresh animation
        // runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        Intent expandIntent = new Intent("com.galderia.Audio587371.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio587371_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.directoryName = "Audio587371/playlist_10";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.tag = this.getClass().getName();
        Audio587371_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.galderia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio587371_track_files);
        expandIntent.putExtra("com.galderia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio587371_track_titles);
        expandIntent.putExtra("com.galderia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio587371_track_descriptions);
        expandIntent.putExtra("com.galderia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio587371_track_types);
        expandIntent.putExtra("com.galderia.PlaylistManager.extra.FILENAME", "Audio587371_playlist.json");
        expandIntent.putExtra("com.galderia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.galderia.Audio587371.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: true when the service has no list, or
                // when its list is the same as the previous activity list. It can only be true
                // with a non-null audioService, which covers the later service calls.
                boolean adapterChanged = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        if (audioService.getPlaylist().isSameAs(playlist)) {
                            adapterChanged = true;
                        }
                    } else {
                        adapterChanged = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                // The loaded list is taken from the manager's static holder, given the effective
                // modes, matched against the service, shown, and written back through
                // savePlaylist.
                final Playlist list = Audio587371_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    savePlaylist();
                    if (adapterChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.galderia.Audio587371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the list is built by expansion instead.
                expandPlaylist();
            } else if ("com.galderia.Audio587371.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, but not saved again, because the expand request already
                // asked for saving. The animation stops even when no list came back.
                boolean adapterChanged = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        if (audioService.getPlaylist().isSameAs(playlist)) {
                            adapterChanged = true;
                        }
                    } else {
                        adapterChanged = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist list = Audio587371_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    if (adapterChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.galderia.Audio587371.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.galderia.Audio587371.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING acts,
                // by stopping the refresh animation.
                String statusValue = intent.getStringExtra("com.galderia.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Mode 0 is MODE_PRIVATE.
        return getSharedPreferences(PREFS_FILE, 0);
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        // Defaults to SEQUENTIAL when nothing is stored; the result is null only when prefs is
        // null.
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * The stored mode wins. The playlist's, the service's, then SEQUENTIAL are consulted only when
     * getSavedShuffleMode returns null.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as the shuffle mode, ending with OFF.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private void restoreListPosition() {
        // getPreferences is this activity's own preferences file; the first run scrolls to row 0.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, returned when no row is fully visible, is stored as 0. The player state
            // and current track index are recorded alongside.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The first call creates the adapter with this activity as its listeners; later calls only
     * hand over the current playlist. The saved scroll position is then restored.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        final RecyclerView.Adapter oldAdapter = recyclerView.getAdapter();
        if (oldAdapter == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio587371));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null) {
            if (audioService != null) {
                // An auto-play request starts only when the service is stopped, or paused on a
                // different list, so a launch does not interrupt active playback. The request is
                // cleared either way; for example, AutoPlayTrack 3 while the service is playing
                // leaves playback as is and resets autoPlayTrack to -1.
                if (autoPlayTrack >= 0) {
                    final boolean different = !playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && different)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    final boolean different = !playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && different)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the cache settings and the service's playback state, item by
     * item, and reports through its Boolean result whether the rows need redrawing. The activity
     * field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio587371 activity;
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            final Playlist list = activity.playlist;
            final AudioService audioService = activity.audioService;
            // Needs both a playlist and a cache service. Cancellation is checked before each item,
            // so onStop's cancel ends the loop early.
            if (list != null && activity.audioCacheService != null) {
                boolean persistentCachingEnabled = CacheSettings.isCacheEnabled();
                boolean keepQueuedItems = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    final boolean playingCurrentPlaylist = list.isSameAs(audioService.getPlaylist());
                    // When another list is playing, every item is compared with AudioItem.empty()
                    // as the playing item.
                    final AudioItem playingItem = playingCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    final int playlistSize = list.size();
                    for (int i = 0; (i < playlistSize) && (!isCancelled()); i++) {
                        final AudioItem pli = list.getItem(i);
                        if (pli != null) {
                            final String url = pli.location;
                            final boolean isPlayingItem = pli.isSameTrack(playingItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                final CacheItem ci = activity.audioCacheService.getCacheItem(url);
                                // An entry is persistent only if caching is enabled, its file name
                                // is non-empty and the file exists at getItemPath. Preloaded
                                // entries failing this lose their flag.
                                if (ci.preloaded) {
                                    boolean persistent = persistentCachingEnabled;
                                    if (persistent && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(url)).exists()) {
                                    } else {
                                        persistent = false;
                                    }
                                    if (!persistent) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean persistent = persistentCachingEnabled;
                                    if (persistent && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(url)).exists()) {
                                    } else {
                                        persistent = false;
                                    }
                                    if (persistent) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState cs = ci.state;
                                // With auto-download on, queued web, non-live items are downloaded
                                // again. Entries marked as playing or streaming that are not the
                                // service's current track of this list become STOPPED.
                                if (keepQueuedItems && cs == CacheItem.CacheState.QUEUED) {
                                    if (pli.hasWebLocation() && (!pli.type.isLiveStream())) {
                                        activity.audioCacheService.downloadFile(pli.location);
                                    }
                                } else if ((cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrentPlaylist || (!isPlayingItem))) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while it plays,
                            // or PAUSED while paused.
                            if (playingCurrentPlaylist && isPlayingItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only the persistence checks run; no playback states are
                    // touched.
                    final int playlistSize = list.size();
                    for (int i = 0; (i < playlistSize) && (!isCancelled()); i++) {
                        final AudioItem pli = list.getItem(i);
                        if (pli != null) {
                            final String url = pli.location;
                            if (activity.audioCacheService.hasItem(url)) {
                                final CacheItem ci = activity.audioCacheService.getCacheItem(url);
                                if (ci.preloaded) {
                                    boolean persistent = persistentCachingEnabled;
                                    if (persistent && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(url)).exists()) {
                                    } else {
                                        persistent = false;
                                    }
                                    if (!persistent) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean persistent = persistentCachingEnabled;
                                    if (persistent && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(url)).exists()) {
                                    } else {
                                        persistent = false;
                                    }
                                    if (persistent) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final void onPostExecute(Object obj) {
            // Runs on the main thread; the rows are redrawn only if something changed and the task
            // was not cancelled.
            final Boolean changed = (Boolean) obj;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
