/*
 * Shows one playlist of audio tracks and controls its playback through a bound AudioService, with
 * a bound AudioCacheService for offline copies. The list comes straight from resource arrays or,
 * when expandable, from Audio586191_PlaylistManager, which loads, expands and saves it in the
 * background and answers with local broadcasts that PlaylistManagerReceiver turns into a new
 * playlist for the adapter and the service. onStart binds both services and registers three
 * receivers, and onStop undoes each of those steps. Player state comes back through
 * AudioServiceReceiver and a once-a-second position poller, while context menu groups drive track
 * info dialogs, ringtone setting behind permission prompts, sharing and cache actions.
 */
package com.galderia;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Listens to its own control buttons and to the list adapter's row clicks and context menus;
 * onCreate passes this instance to each button and refreshTrackList passes it to the adapter as
 * both listeners.
 */
public class Audio586191 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean startupFlag = true;
    /**
     * Static, so all instances share one checker; isParentReachable asks it, with this activity
     * and the string "material", whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last swatch from onToolbarSwatchReady that was not -1, painted as the background of the
     * music controls row.
     */
    private int swatchColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText", and comparing it with the no_track string decides whether a service title may
     * overwrite it.
     */
    private String statusText;
    /**
     * Taken from the binder in playerConnection; null before the first connection and again after
     * onDestroy, so most uses check for null directly or through isPlayingThisPlaylist.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache service's connection until onStop or a disconnect; onContextMenuCreate
     * adds the offline entries only while it holds.
     */
    private boolean cacheBound;
    /**
     * Set when onStart binds the cache service and cleared in onStop, so each bindService from
     * onStart is matched by one unbindService.
     */
    private boolean cacheBindingInProgress;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started anew on each cache connection and cancelled in onStop, so a stopped screen is not
     * redrawn from its result.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated by onCreateDialog(2) and filled on each showing by onPrepareDialog;
     * onSaveInstanceState reads the description scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's description. It is written to the saved state only
     * while the dialog shows, and set to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * The text rows of the info dialog, written by setStreamTrackInfo and restored in onCreate; a
     * null or empty value hides its heading, line and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up, non-null while a lookup runs. Saved as
     * "GettingTrackInfo", it makes onCreate treat the info dialog as open, which changes the
     * playlist load age.
     */
    AudioItem pendingItem;
    /**
     * The running lookup behind progress dialog 3; cancelling that dialog or destroying the
     * activity cancels it and clears this field.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a live stream's location by isDifferentHtml; a match skips the network lookup
     * and shows the stream's title alone. Declared volatile, so a write on any thread is seen by
     * the UI thread's reads.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays call for expansion; then the playlist goes through the playlist
     * manager for load, expand and save, and onRestart and onStop act on it.
     */
    private boolean playlistExpandable;
    /**
     * When true and no auto-play index is set, the first track is started once both the playlist
     * and the service are ready; both places that act on it clear it afterwards.
     */
    private boolean refreshOnLoad;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null while the options menu is not built or the refresh item was
     * removed; startRefreshing then only records a request in progressRunning.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh spinner is wanted but no menu item exists yet; onCreateOptionsMenu
     * starts it later. Saved as "StartProgressWhenActionReady" across recreation.
     */
    private boolean progressRunning;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set with playlistExpandable in onCreate
     * and saved as "NeedRefreshAction".
     */
    private boolean refreshAction;
    /**
     * True while the info dialog is meant to be on screen; cleared by its OK button or by
     * cancelling it, and saved as "ShowingTrackInfo".
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It may be a different object from the service's list, so the two
     * are compared with isSameAs instead of by reference.
     */
    private Playlist playlist;
    private AdHolder cacheBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Theme id from AppUtils.getThemeId, fetched in onCreate when still -1 and passed to
     * AppUtils.getAppName for the fallback share text.
     */
    int selectedType;
    /**
     * Holds a set-sound request across the permission prompts and the write-settings screen. The
     * type is the menu group, 1 ringtone, 2 notification, 3 alarm; -1 in either field means no
     * request is pending.
     */
    private int pendingRingtoneType;
    private int pendingTrackIndex;
    private PlayerType playerType;
    /**
     * One toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast statusToast;
    /**
     * Tints for the controls: primary for buttons, times and active indicators, secondary for
     * inactive indicators. applyThemeColors replaces both before they are first seen.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * serviceBound is true between the player's connection and onStop or a disconnect;
     * bindingInProgress marks that a bind was issued and is only cleared in onStop, so onStop
     * unbinds when either is set.
     */
    private boolean serviceBound;
    private boolean bindingInProgress;
    /**
     * Feature switches for the context menu entries and the share action; the constructor turns
     * them all on and no shown code turns them off.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean contextShareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Flipped on every blink tick; when true, the next tick makes the elapsed-time view visible
     * again, and when false it hides it.
     */
    private boolean titleBlinkOn;
    /**
     * Created by the constructor, so it posts to the thread that builds the activity; dialog work
     * from the lookup callbacks goes through it.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start.
     * It is played once the playlist and service are both ready and then reset to -1.
     */
    private int autoPlayIndex;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private BlinkHelper blinkHelper;
    /**
     * Posted with a one-second delay on the seek bar; see the runnable built in the constructor.
     */
    private Runnable progressUpdater;

    /**
     * Sets every pending index and type to -1, meaning none, and builds the callbacks that later
     * methods bind or post. No views are touched, as the layout is set up later in onCreate.
     */
    public Audio586191() {
        this.selectedType = -1;
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.statusToast = null;
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.bindingInProgress = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.contextShareEnabled = true;
        this.shareMenuEnabled = true;
        this.titleBlinkOn = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayIndex = -1;
        // Handles the player's connection: keeps the service, redraws the controls, then
        // reconciles this screen's list with the one the service already holds before any
        // auto-play.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                // The binder carries a reference to the service; the result can be null, so the
                // steps below check audioService before using it.
                Audio586191.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                Audio586191.this.serviceBound = true;
                Audio586191.this.refreshPlaybackUi();
                // A player already paused on this list gets the blinking time right away, matching
                // what the Paused broadcast does.
                if (Audio586191.this.audioService != null && Audio586191.this.isPlayingThisPlaylist() && Audio586191.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio586191.this.startTitleBlink();
                }
                if (Audio586191.this.playlist != null && Audio586191.this.audioService != null) {
                    final Playlist playlist = Audio586191.this.audioService.getPlaylist();
                    // Example: a non-empty service list that isSameAs this one replaces this
                    // screen's object, so the adapter shows the service's current index; a
                    // non-empty but different list is left alone; a null or empty one receives
                    // this screen's playlist.
                    if (playlist != null && playlist.size() != 0) {
                        if (Audio586191.this.playlist.isSameAs(playlist)) {
                            Audio586191.this.playlist = playlist;
                            Audio586191.this.audioService.playerType = 0;
                            Audio586191.this.audioService.setAutoPlay(false);
                            final AudioListAdapter audioListAdapter = (AudioListAdapter) Audio586191.this.recyclerView.getAdapter();
                            if (audioListAdapter != null) {
                                audioListAdapter.setPlaylist(playlist);
                            }
                        }
                    }
                    else {
                        Audio586191.this.audioService.setPlaylist(Audio586191.this.playlist);
                        Audio586191.this.audioService.playerType = 0;
                        Audio586191.this.audioService.setAutoPlay(false);
                    }
                    // The auto-play index wins over refreshOnLoad, and both are cleared after use
                    // so the track starts once per launch and not on every reconnection.
                    if (Audio586191.this.autoPlayIndex >= 0) {
                        Audio586191.this.playTrack(Audio586191.this.autoPlayIndex);
                        Audio586191.this.autoPlayIndex = -1;
                        Audio586191.this.refreshOnLoad = false;
                    }
                    else if (Audio586191.this.refreshOnLoad) {
                        Audio586191.this.playTrack(0);
                        Audio586191.this.refreshOnLoad = false;
                    }
                }
                // Redraws shuffle and repeat from the saved preferences, falling back to the list
                // or service modes only when preferences are missing.
                Audio586191.this.updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Android calls this only when the service's process goes away, not on
                // unbindService, so onStop clears the flags itself; the stale audioService
                // reference is kept.
                Audio586191.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                // Points the cache service at its current file, then merges and deletes this
                // screen's own cache file, and only then starts a CacheSyncTask to bring each
                // track's cache state in line with the disk and the player.
                Audio586191.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Audio586191.this.cacheBound = true;
                Audio586191.this.cacheService.setCurrentFile("audio_cache.dat");
                Audio586191.this.cacheService.loadAndMergeDelete("Audio586191_cache.dat");
                Audio586191.this.cacheTask = new CacheSyncTask();
                Audio586191.this.cacheTask.activity = Audio586191.this;
                Audio586191.this.cacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                // Drops the flag and the cacheBinding holder; the cacheService reference itself
                // stays set.
                Audio586191.this.cacheBound = false;
                Audio586191.this.cacheBinding = null;
            }
        };
        // Toggles the elapsed time on and off while playback is paused.
        this.blinkHelper = new BlinkHelper(new Runnable() {
            @Override
            public final void run() {
                // Skips the tick until setCurrentTimeText has looked up the time view.
                if (Audio586191.this.currentTimeView != null) {
                    int i;
                    // 0 and 4 are View.VISIBLE and View.INVISIBLE; invisible keeps the view's
                    // space, so the controls row does not shift while blinking.
                    if (Audio586191.this.titleBlinkOn) {
                        i = 0;
                    }
                    else {
                        i = 4;
                    }
                    Audio586191.this.currentTimeView.setVisibility(i);
                    Audio586191.this.titleBlinkOn = !Audio586191.this.titleBlinkOn;
                }
            }
        });
        // Polls the service once a second and reposts itself only while the service reports
        // playing, so a pause or stop ends the loop until refreshPlaybackUi posts it again.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio586191.this.audioService != null) {
                    if (Audio586191.this.seekBar != null) {
                        final int position = Audio586191.this.audioService.getCurrentPosition();
                        // -1 means the service has no position; the SeekBar clamps the negative
                        // progress to its minimum and the label reads 0:00.
                        if (position != -1) {
                            Audio586191.this.seekBar.setProgress(position);
                            Audio586191.this.setCurrentTimeText(TimeFormat.format(position));
                        }
                        else {
                            Audio586191.this.seekBar.setProgress(position);
                            Audio586191.this.setCurrentTimeText("0:00");
                        }
                        if (Audio586191.this.audioService.isPlaying()) {
                            Audio586191.this.seekBar.postDelayed(Audio586191.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the "listening to" text for sharing: the title with artist, album and year in
     * parentheses, plus the location for a web track, or the location alone when the title is
     * empty.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            String itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Only the parts that are present are joined by ", ". Example: title "Song",
                // artist "Band", no album and no year give "Song (Band)"; adding album "Live"
                // gives "Song (Band, Live)".
                if (hasArtist || hasAlbum || hasYear) {
                    String string = itemTitle + " (";
                    if (hasArtist) {
                        string += artist;
                        if (hasAlbum) {
                            string = string + ", " + album;
                        }
                        if (hasYear) {
                            string = string + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        string += album;
                        if (hasYear) {
                            string = string + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        string += year;
                    }
                    itemTitle = string + ")";
                }
                // A web track gets a space and its location after the title, so the shared text
                // carries something the recipient can open.
                if (audioItem.hasWebLocation()) {
                    title = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + audioItem.location;
                }
                else {
                    title = itemTitle;
                }
            }
            else {
                // Without a title only the location is used; with neither, the text stays empty
                // and callers fall back to the app name.
                final String uri = audioItem.location;
                if (uri != null && uri.length() > 0) {
                    title = audioItem.location;
                }
            }
        }
        // A null item gives an empty title, which stays empty; any other is wrapped in the listening_to text.
        return title.length() > 0 ? this.getString(R.string.listening_to, title) : title;
    }

    /**
     * Stores the request, then either asks for the storage permission, first through an
     * explanation dialog when Android wants a rationale, or sets the sound at once when the
     * permission is already held.
     */
    private void requestWriteStorageAndSet(final int pendingRingtoneType, final int pendingTrackIndex) {
        this.pendingRingtoneType = pendingRingtoneType;
        this.pendingTrackIndex = pendingTrackIndex;
        // With the permission missing, the sound is set later by onRequestPermissionsResult, which
        // reads pendingTrackIndex, so the pending fields must stay set until then.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // True after an earlier refusal; the user is asked in a yes/no dialog before the
            // system prompt appears, and a no or cancel drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The menu group doubles as the permission request code, so
                                // onRequestPermissionsResult can tell which kind of sound was
                                // asked for.
                                ActivityCompat.requestPermissions(Audio586191.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio586191.this.pendingRingtoneType);
                                break;
                            }
                            default: {
                                Audio586191.this.pendingRingtoneType = -1;
                                Audio586191.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio586191.this.pendingRingtoneType = -1;
                        Audio586191.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale needed: the system prompt is shown directly, with the menu group as the
            // request code.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRingtoneType);
            return;
        }
        // The menu group maps to a RingtoneManager type: 1 ringtone, 2 notification, 3 alarm; any
        // other value sets nothing.
        switch (pendingRingtoneType) {
            case 1: {
                this.setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        // The request was handled in place, so nothing stays pending.
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file; the answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and maxAgeMillis travels as the
     * MAX_AGE_MILLISECS extra.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.galderia.Audio586191.PlaylistManager.action.LOAD", null, this, Audio586191_PlaylistManager.class);
        intent.putExtra("com.galderia.PlaylistManager.extra.FILENAME", "Audio586191_playlist.json");
        intent.putExtra("com.galderia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    // Fills the track info fields for a live stream from its shoutcast metadata.
    private void setStreamTrackInfo(final AudioItem item, final AudioResult info) {
        String shoutcast;
        // The shared empty result is compared by identity; it and null both give the item's title
        // alone and an empty shoutcast section.
        if (info != null && info != AudioResult.empty()) {
            final String separator = System.getProperty("line.separator");
            // Example: item title "Radio" and stream title "Now" give "Radio", two line
            // separators, then "Now"; an empty stream title leaves "Radio" alone.
            this.trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + separator + separator + info.getStreamTitle() : item.title;
            // One status line, then current and unique listeners, peak, maximum and bitrate, each
            // on its own line; a non-zero streamStatus selects the online text.
            shoutcast = new StringBuilder()
                    .append(this.getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        }
        else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // Streams have no artist, album or year rows, so these are emptied and onPrepareDialog
        // hides them.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup state at once, then does the dialog work through the handler, so a caller
     * on another thread never touches dialogs directly.
     */
    private void showTrackInfo(final AudioItem item, final AudioResult info) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Drops the progress dialog before showing info dialog 2; the scroll is reset
                    // so the new text opens at its top.
                    Audio586191.this.removeDialog(3);
                    Audio586191.this.setStreamTrackInfo(item, info);
                    Audio586191.this.trackInfoScrollY = 0;
                    Audio586191.this.showingTrackInfo = true;
                    Audio586191.this.showDialog(2);
                    Audio586191.this.isDifferentHtml(item.location);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the secondary color; SHUFFLE keeps the current drawable
     * and uses the primary color; anything else falls back to the secondary look.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.primaryColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, then redraws the
     * indicator, stores the mode and optionally shows a toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service list is shuffled on its own only when its order differs from this
            // screen's freshly shuffled list, or when this screen has no list.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !playlist.hasSameOrder(this.playlist) : true)) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        // Stored by enum name in the shared "com.galderia.AudioActivity" preferences, so
        // loadSavedShuffleMode can turn it back with valueOf.
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The options menu passes null and changes the mode silently; the indicator button passes
        // a message to confirm the new mode.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the primary color.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int n;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    n = this.secondaryColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    n = this.primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    n = this.primaryColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(n, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the mode to the service and this screen's list, then redraws, stores the name under
     * "REPEAT_MODE" and optionally shows a toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Yes and No share one listener that tells them apart by the which argument; back or an
     * outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, onClickListener).setNegativeButton(android.R.string.no, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // The pause button is shown only while the service plays this list, so exactly one of play
        // and pause is visible.
        final boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Shows what a stream lookup found; Audio586191AudioResolverListener hands its result here. */
    static void showResolverResult(final Audio586191 audio, final AudioItem item, final AudioResult info) {
        audio.showTrackInfo(item, info);
    }

    /** Ends the lookup, so a state save no longer restarts it. */
    static void endTrackInfoLookup(final Audio586191 audio) {
        audio.infoTask = null;
        audio.pendingItem = null;
    }

    /** Shows the track info from its top. */
    static void resetTrackInfoScroll(final Audio586191 audio) {
        audio.trackInfoScrollY = 0;
    }

    /** Hides the lookup's progress dialog. */
    static void removeProgressDialog(final Audio586191 audio) {
        audio.removeDialog(3);
    }

    /**
     * The name is resolved inside the cache service's directory; a missing service, a null or
     * empty name, or a missing file all give false.
     */
    private boolean cacheFileExists(final String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getCacheDirectory(), path).exists();
    }

    /**
     * True only for a non-null location that differs from lastBadHtml. Example: a null location
     * gives false, so onPrepareDialog shows the title without starting a lookup.
     */
    private boolean isDifferentHtml(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Stores the request and asks in a yes/no dialog; yes opens the system write-settings screen
     * for this package with request code 50, and onActivityResult continues from there.
     */
    private void requestWriteSettingsAndSet(final int pendingRingtoneType, final int pendingTrackIndex) {
        this.pendingRingtoneType = pendingRingtoneType;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The user grants the setting on that screen; this activity only learns
                        // the outcome from canWriteSettings once it returns.
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.galderia"));
                        Audio586191.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio586191.this.pendingRingtoneType = -1;
                        Audio586191.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio586191.this.pendingRingtoneType = -1;
                        Audio586191.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio586191.this.pendingRingtoneType = -1;
                Audio586191.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the audio service, keeping the current track if it is the same list.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // A service list that matches this screen's current list needs no index work; one
                // that matches neither list keeps playing its own, and the new list is not handed
                // over.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only while it still points at the item the
                    // service is playing; otherwise the playing item is looked up in the new list,
                    // first as an item and then by its location, and -1 means not found.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.location);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index the new list cannot hold is ignored, leaving the list's own current
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the player's state, so rows and controls drawn from it
                // show playing or paused correctly.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 0;
        }
    }

    /**
     * Null or empty text shows nothing; the toast is created on first use with an empty text and
     * reused afterwards.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.statusToast != null) {
                this.statusToast.setText(text);
                this.statusToast.show();
            }
        }
    }

    /**
     * -1 means no color was given: the primary color then comes from the toolbar theme, and stays
     * unchanged when the theme attribute is missing. Any other value is used directly.
     */
    private void applyThemeColors(int bodyTextColor) {
        if (bodyTextColor == -1) {
            final int themeResource = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                bodyTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeResource));
                this.primaryColor = bodyTextColor;
            }
        }
        else {
            this.primaryColor = bodyTextColor;
        }
        // The secondary color starts equal to the primary and is replaced by the toolbar theme's
        // secondary color derived from the primary when that theme exists.
        this.secondaryColor = this.primaryColor;
        final int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.primaryColor);
        }
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleText = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(this.primaryColor);
        }
        final TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.primaryColor);
        }
        final ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks, in order, mounted external storage, a loaded playlist, a valid item, a non-live
     * track and, for ringtones, a phone radio; each failure shows its own toast. Otherwise
     * SetRingtoneService gets the item, the playlist's audio folder and the type.
     */
    private void setRingtoneForTrack(final int position, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    // A live stream has no file to copy, so it cannot become a sound of any type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galderia.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galderia.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                        intent.putExtra("com.galderia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(final String format) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(format);
        }
    }

    /**
     * Moves the playlist's current index, then hands the list to the service and starts the play
     * action for that index. When the adapter has no item at the index or the service is missing,
     * only the index moves.
     */
    private void playTrack(final int startIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(startIndex);
        }
        AudioItem item = null;
        final AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if (audioListAdapter != null) {
            item = (AudioItem) audioListAdapter.getItem(startIndex);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.galderia.extra.TRACK_INDEX", startIndex);
            this.startService(intent);
            // With the view reference dropped, refreshPlaybackUi looks the title view up again and
            // rewrites the title from the service's now-playing text.
            this.titleView = null;
            // While not bound, binds with the same play intent so the connection callback redraws
            // once connected; when bound, redraws now.
            if (!this.serviceBound) {
                this.bindingInProgress = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(final String format) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(format);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(final int ringtoneType) {
        int nameId;
        // Only the ringtone, notification and alarm types are valid. Any other value throws
        // IllegalArgumentException.
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE: {
                    nameId = R.string.ringtone;
                    break;
                }
                case RingtoneManager.TYPE_NOTIFICATION: {
                    nameId = R.string.notification_sound;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
                }
            }
        }
        else {
            nameId = R.string.alarm_sound;
        }
        return this.getString(nameId);
    }

    /**
     * The text is recorded in statusText even when the view is missing, so saved state and later
     * comparisons still see it.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Shares an empty playlist shell carrying the current modes, directory and tag with the
     * manager, then asks it to build the tracks from the resource arrays and save the result. The
     * answer arrives as PLAYLIST_EXPANDED, which stops the spinner started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.galderia.Audio586191.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio586191_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.directoryName = "Audio586191/playlist_11";
        playlistBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.tag = this.getClass().getName();
        Audio586191_PlaylistManager.setSharedPlaylist(playlistBuilder.build());
        intent.putExtra("com.galderia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio586191_track_files);
        intent.putExtra("com.galderia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio586191_track_titles);
        intent.putExtra("com.galderia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio586191_track_descriptions);
        intent.putExtra("com.galderia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio586191_track_types);
        intent.putExtra("com.galderia.PlaylistManager.extra.FILENAME", "Audio586191_playlist.json");
        intent.putExtra("com.galderia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshing();
    }

    /**
     * Gives the list to the adapter, creating the adapter on first use with this activity as both
     * listeners, scrolls to the saved position, then starts a pending auto-play or first track.
     */
    private void refreshTrackList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio586191));
        }
        else {
            final AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListScroll();
        if (this.playlist != null && this.audioService != null) {
            // Plays only when the service is stopped, or paused on another list, so a track
            // already playing this list is not restarted. The index is cleared whether or not it
            // played.
            if (this.autoPlayIndex >= 0) {
                final boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
                    this.playTrack(this.autoPlayIndex);
                }
                this.autoPlayIndex = -1;
            }
            else {
                // Neither auto-play nor refreshOnLoad asked for playback, so nothing starts and
                // refreshOnLoad is left as is.
                if (!this.refreshOnLoad) {
                    return;
                }
                final boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
                    this.playTrack(0);
                }
            }
            this.refreshOnLoad = false;
        }
    }

    /**
     * Mode 0 is private mode. The same preferences file holds the shuffle and repeat modes,
     * separate from the per-activity file used for the list scroll.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.galderia.AudioActivity", 0);
    }

    /**
     * The saved value wins; loadSavedRepeatMode defaults to OFF and returns null only when
     * preferences are unavailable, and only then do the list, the service or OFF decide.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads "listIndex" from this activity's own preferences; with no saved value the list scrolls
     * to row 0.
     */
    private void restoreListScroll() {
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row as "listIndex" for restoreListScroll, along with the
     * list's player state and current track index.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0
            // so the restore scrolls to the top.
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Looks the seek bar up when needed, puts it at 0 and shows 0:00 as the elapsed time.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * True only when both the service and a playlist exist and the service's list isSameAs this
     * one; the receivers and controls use it to ignore another screen's playback.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so it counts as allowed; from
     * 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE, so devices without a phone radio give false; a missing
     * TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private void startTitleBlink() {
        if (this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }

    /**
     * "mounted" is Environment.MEDIA_MOUNTED; any other storage state, such as read-only, counts
     * as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * With the refresh item present, its action view is expanded and the request is done; without
     * it, progressRunning is set so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshing() {
        boolean progressRunning;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            progressRunning = false;
        }
        else {
            progressRunning = true;
        }
        this.progressRunning = progressRunning;
    }

    /**
     * Collapses the spinner when the item exists and always clears the deferred request, so a
     * later menu rebuild does not restart it.
     */
    private void stopRefreshing() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressRunning = false;
    }

    /**
     * Looks the seek bar up again, then draws either the live state of this list's playback or an
     * idle screen when the service is missing or plays another list.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's text replaces the title only when the view was dropped, no
                    // title was set or the title is the no_track text, so an error message stays
                    // until one of these holds.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    String s;
                    final int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        s = TimeFormat.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        s = "0:00";
                    }
                    this.setCurrentTimeText(s);
                    final int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is set on every redraw; moves by the user seek the service only
                // while it plays this list, and the elapsed time follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio586191.this.audioService != null) {
                            if (Audio586191.this.isPlayingThisPlaylist()) {
                                Audio586191.this.audioService.seekTo(progress);
                            }
                            Audio586191.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // Idle branch: the bar is disabled and zeroed, play shows, both times read 0:00, the
            // title reads no_track and the rows redraw to drop any playing marker.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTitleBlink();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the playlist through the manager's shared slot and asks it to save to the playlist
     * file; the answer is a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.galderia.Audio586191.PlaylistManager.action.SAVE", null, this, Audio586191_PlaylistManager.class);
        intent.putExtra("com.galderia.PlaylistManager.extra.FILENAME", "Audio586191_playlist.json");
        Audio586191_PlaylistManager.setSharedPlaylist(this.playlist);
        this.startService(intent);
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Runs only once the time view is known, and forces it visible, so stopping mid-cycle never
     * leaves the elapsed time hidden.
     */
    private void stopTitleBlink() {
        if (this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A negative position starts nothing; any other goes to playTrack, which also moves the
     * playlist's current index.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The menu group carries the action and the item id carries the row position;
     * onContextItemSelected reads both. Nothing is added for an invalid position.
     */
    @Override
    public final void onContextMenuCreate(final ContextMenu menu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is the track info entry, offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the switch and a phone radio, matching the check
            // setRingtoneForTrack repeats later.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.contextShareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // Offline-cache entries, handled in onContextItemSelected as groups 11 to 19.
            if (this.cacheBound) {
                // The last argument is true only when this row is the current track of this list
                // in the service and the service is not stopped.
                AudioCacheHelper.addOfflineEntries(menu, position, item, this.cacheService,
                        this.isPlayingThisPlaylist() && this.playlist.isCurrentIndex(position) && !this.audioService.isStopped());
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio586191_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio586191.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettingsAndSet. When the setting is now granted, the
     * request continues to the storage permission step; otherwise it is dropped. The base class
     * always sees the result.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    this.requestWriteStorageAndSet(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop go to the service as intents; previous and next use the service only
     * while it plays this list and otherwise just move this list's current row.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // The list is handed over before the play intent, so the track index in the intent
                // refers to this screen's list.
                if (this.audioService != null && this.playlist != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Playback starts at the playlist's current track.
                    intent.putExtra("com.galderia.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galderia.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Without playback of this list, the current index steps back locally and the rows
                // redraw to show the new position.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The button toggles between the two shuffle modes and confirms the new one with a
                // toast.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each press moves to the next repeat mode: OFF to ONE_TRACK to ALL_TRACKS and
                // back to OFF.
                switch (this.getRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Routes context menu picks by group: 6 track info, 1 to 3 sounds, 4 share and 11 to 19 cache
     * and playback actions. An item id of -1 and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // The lookup itself starts in onPrepareDialog(3), which reads pendingItem when the
        // progress dialog is shown.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.pendingItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        // For groups 1 to 3, without the write-settings grant the settings step comes first; with
        // it, the storage step runs at once.
        switch (groupId) {
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestWriteStorageAndSet(1, itemId);
                        break;
                    }
                    this.requestWriteSettingsAndSet(1, itemId);
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestWriteStorageAndSet(2, itemId);
                        break;
                    }
                    this.requestWriteSettingsAndSet(2, itemId);
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestWriteStorageAndSet(3, itemId);
                        break;
                    }
                    this.requestWriteSettingsAndSet(3, itemId);
                }
                break;
            }
            // Shares a plain text message built from the row's item, or the app name when that
            // text is empty.
            case 4: {
                if (this.contextShareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            final String s = this.buildNowPlayingText(item);
                            final String text = s.length() == 0 ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.selectedType)) : s;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            case 11: {
                // Download the track and play it once the download is done.
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Downloads the track and plays it when done: a play intent for this row
                        // is wrapped in a PendingIntent with its own request code, and a second
                        // one carries the manager's load intent.
                        final int requestCode = RequestCodes.next();
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.galderia.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.galderia.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.galderia.extra.PLAYER_TYPE", 0);
                        if (this.playlist != null) {
                            playIntent.putExtra("com.galderia.extra.PLAYLIST_ID", this.playlist.id);
                        }
                        playIntent.putExtra("com.galderia.extra.PLAYLIST_MANAGER_PREFIX", Audio586191_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.galderia.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio586191_PlaylistManager.newLoadIntent(this, "Audio586191_playlist.json");
                        // The load intent lets the audio service reload this screen's saved
                        // playlist when it fires after the activity has gone.
                        playIntent.putExtra("com.galderia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // With the cache service bound it is called directly; otherwise a DOWNLOAD
                        // intent with AUTOPLAY true and the play PendingIntent starts it.
                        if (service != null) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.location, false, true, service);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.galderia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galderia.extra.FROM_URI", item.location);
                                downloadIntent.putExtra("com.galderia.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.galderia.extra.AUTOPLAY_INTENT", service);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Group 12 downloads without playing, through the bound service or, when unbound, a
            // DOWNLOAD intent with AUTOPLAY false. Live streams and items that cannot be
            // downloaded are skipped.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.cacheService == null) {
                            final Intent downloadIntent = new Intent("com.galderia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.galderia.extra.FROM_URI", item.location);
                            downloadIntent.putExtra("com.galderia.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                            break;
                        }
                        this.cacheService.downloadFile(item.location);
                    }
                }
                break;
            }
            // Group 13 cancels a download only while the cache service is bound; otherwise the
            // pick does nothing.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.location);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the row.
            case 14:
            case 15: {
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Groups 16 and 17 pause or stop, but only when the row is the current track of this
            // list in the service.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // Group 18 seeks the current track of this list back to 0 and sets its cache item size
            // to 0; for other rows only the size is set, which needs the cache service. Rows
            // redraw only when something changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemSize(this.playlist.getLocation(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setItemSize(this.playlist.getLocation(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Group 19 deletes the row's cached copy through the bound service or, when unbound, a
            // DELETE intent.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService == null) {
                            final Intent deleteIntent = new Intent("com.galderia.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.galderia.extra.FROM_URI", item.location);
                            this.startService(deleteIntent);
                            break;
                        }
                        this.cacheService.deleteCached(item.location);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Inflates the controls, wires the buttons and list, restores saved dialog and menu state,
     * then builds the playlist from resources or asks the playlist manager for it, and finally
     * applies ads and theme colors.
     */
    @Override
    public void onCreate(final Bundle status) {
        super.onCreate(status);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio586191_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own id, which
            // onToolbarSwatchReady later looks up.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.selectedType == -1) {
            this.selectedType = AppUtils.getThemeId(this);
        }
        boolean showingTrackInfo;
        // A saved bundle means recreation, so the dialog texts, title and refresh flags come back
        // from it.
        if (status != null) {
            showingTrackInfo = status.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadHtml = status.getString("LastBad7Html");
            this.pendingItem = (AudioItem) status.getParcelable("GettingTrackInfo");
            // A lookup that was running counts as an open info dialog for the load age below, even
            // when the dialog flag itself was false.
            if (this.pendingItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = status.getString("TrackInfoTitle");
            this.trackInfoAlbum = status.getString("TrackInfoAlbum");
            this.trackInfoArtist = status.getString("TrackInfoArtist");
            this.trackInfoYear = status.getString("TrackInfoYear");
            this.trackInfoShoutcast = status.getString("TrackInfoShoutcast");
            this.trackInfoDescription = status.getString("TrackInfoDescription");
            this.trackInfoScrollY = status.getInt("TrackInfoScrollY", 0);
            this.statusText = status.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressRunning = status.getBoolean("StartProgressWhenActionReady");
            this.refreshAction = status.getBoolean("NeedRefreshAction");
            this.playlistExpandable = status.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        // The auto-play extra is read only on a fresh start, so recreating the activity does not
        // start the track again.
        if (intent != null && status == null) {
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.refreshOnLoad = false;
        // When the manager is already loading, no second load starts here; the playlist arrives by
        // broadcast once onStart registers the receiver.
        if (!Audio586191_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio586191_track_types, R.array.Audio586191_track_files);
            if (this.playlistExpandable) {
                this.refreshAction = true;
                // The age is a day's worth of milliseconds on a plain start and 0 while the info
                // dialog is open or its lookup pending.
                this.loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            }
            else {
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.directoryName = "Audio586191/playlist_11";
                final Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this, R.array.Audio586191_track_files, R.array.Audio586191_track_titles, R.array.Audio586191_track_descriptions, R.array.Audio586191_track_types);
                resourceBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.tag = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshTrackList();
            }
        }
        else {
            // Only a fresh start works the flags out here; a recreation keeps the values restored
            // from the bundle.
            if (status == null) {
                this.refreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio586191_track_types, R.array.Audio586191_track_files);
            }
            // An expansion already running gets its spinner, deferred through progressRunning
            // until the menu exists.
            if (Audio586191_PlaylistManager.isExpanding(this)) {
                this.startRefreshing();
            }
        }
        this.setVolumeControlStream(3);
        AdManager.showContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the lookup's progress dialog; other ids go to
     * the base class.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio586191.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio586191.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and drops its item, so
                // no info dialog follows.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio586191.this.infoTask != null) {
                            Audio586191.this.infoTask.cancel(true);
                            Audio586191.this.infoTask = null;
                            Audio586191.this.pendingItem = null;
                            Audio586191.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * The share item is pinned to the toolbar (2 is SHOW_AS_ACTION_ALWAYS) or removed when sharing
     * is off; the refresh item stays only while refreshAction holds.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh requested before the menu existed starts its spinner now that the item is
            // known.
            if (this.progressRunning) {
                this.startRefreshing();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any lookup, stops blinking and drops the service reference, so late callbacks find
     * no service.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.blinkHelper.stop();
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Menu picks that return false here are also offered to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean b;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // Scrolls only when the service plays this list and is not stopped; otherwise a
                // toast says there is no current track.
                if (this.isPlayingThisPlaylist() && !this.audioService.isStopped()) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                b = true;
                break;
            }
            // Saves the scroll position first, then rebuilds the playlist from the resource arrays
            // through the manager.
            case R.id.refresh: {
                this.saveListState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                b = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            // Share text: the service's now-playing text plus the location of a web track;
            // otherwise this list's current item; otherwise "listening to" with the app name.
            case R.id.share: {
                String s = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        s = this.getString(R.string.listening_to, currentTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebLocation()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += currentItem.location;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    s = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                final String shareText = s.length() == 0 ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.selectedType)) : s;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                b = true;
                break;
            }
            // Both shuffle choices return false, so the base class also sees them after the mode
            // is set.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                b = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                b = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                b = true;
                break;
            }
            default: {
                b = false;
                break;
            }
        }
        return b || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the scroll position and player state on every pause, so restoreListScroll finds them
     * after a restart.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.retainingInstance = false;
    }

    /**
     * Runs on each showing. Dialog 2 fills its rows from the stored texts; dialog 3 starts the
     * lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section shows its heading, line and text only when its value is non-empty
                // and hides all three otherwise; the same pattern repeats for album, year,
                // shoutcast and description.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the description has
                        // its height; it is only restored when a description is shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio586191.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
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
                return;
            }
        }
        else if (id == 3) {
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    // A location matching lastBadHtml, or a null one, skips the network query and
                    // shows the stream title alone.
                    if (this.isDifferentHtml(pendingItem.location)) {
                        this.pendingItem = pendingItem;
                        final Audio586191AudioResolverListener infoListener = new Audio586191AudioResolverListener(this, pendingItem);
                        final StreamInfoTask infoTask = new StreamInfoTask(infoListener);
                        this.infoTask = infoTask;
                        infoTask.execute(new String[] { pendingItem.location });
                        return;
                    }
                    this.showTrackInfo(pendingItem, AudioResult.empty());
                    return;
                }
                this.pendingItem = pendingItem;
                final Audio586191TrackInfoCallback fileInfoListener = new Audio586191TrackInfoCallback(this, pendingItem);
                // Assets open through the asset manager, which needs the path inside the assets
                // with the playlist folder in front.
                if (pendingItem.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(fileInfoListener);
                    this.infoTask = assetTask;
                    try {
                        final String fileName = pendingItem.location;
                        final String folder = this.playlist != null ? this.playlist.audioFolder : null;
                        // An asset path is the playlist folder plus the file name, e.g. folder
                        // "tones" and uri "a.mp3" give "tones/a.mp3". An empty folder uses the
                        // name alone, as does a playlist that is not loaded yet.
                        final String assetFilename = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetFilename) });
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio586191TrackInfoRunnable(this, pendingItem));
                        }
                        return;
                    }
                }
                // Any other item is read from its location by FileInfoTask.
                final FileInfoTask fileTask = new FileInfoTask(fileInfoListener);
                this.infoTask = fileTask;
                fileTask.execute(new String[] { pendingItem.location });
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Audio586191ToastRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem shuffleChoice = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int itemId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem repeatChoice = repeatMenu.findItem(itemId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu group from requestWriteStorageAndSet, so 1, 2 and 3 pick the
     * sound type; a refusal or an empty result sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneForTrack(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneForTrack(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The permission request code is the menu group (3), so it is mapped to the
                    // alarm type here, as requestWriteStorageAndSet does.
                    this.setRingtoneForTrack(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
        }
        // Any outcome ends the pending request.
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist, reads the manager's stored status: EXPANDED starts a new
     * expansion, SAVED reloads the file with a day's age limit, and other states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            final PlaylistStatus status = Audio586191_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog texts and menu flags under the keys onCreate reads; the pending item is
     * saved only while a lookup runs.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is captured only while the info dialog shows; otherwise the key is left out
        // and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        bundle.putBoolean("NeedRefreshAction", this.refreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player and cache services unless a bind is already pending, registers the three
     * local receivers, then draws the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The START intent with PLAYER_TYPE 0 creates the service if needed through
        // BIND_AUTO_CREATE; the connection callback then adopts or pushes the playlist.
        if (!this.serviceBound && !this.bindingInProgress) {
            this.bindingInProgress = true;
            final Intent intent = new Intent("com.galderia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galderia.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheBindingInProgress) {
            this.cacheBindingInProgress = true;
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop unregisters it and
        // clears the field, so each start registers it once.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.galderia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galderia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galderia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galderia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galderia.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.galderia.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.galderia.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.galderia.Audio586191.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.galderia.Audio586191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.galderia.Audio586191.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.galderia.Audio586191.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.galderia.Audio586191.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        // On a first start audioService is still null, so this draws the idle state; the
        // connection callback redraws once bound.
        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services, unregisters the receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio586191_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinds only after onStart bound, so unbindService is not called for a connection that
        // was never made.
        if (this.cacheBindingInProgress) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindingInProgress = false;
        }
        if (this.serviceBound || this.bindingInProgress) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindingInProgress = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropped views are looked up again after the next start; the spinner is collapsed and its
        // deferred request cleared.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshing();
    }

    /**
     * A swatch of -1 leaves the controls background as it is; a bodyTextColor of -1 makes
     * applyThemeColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int bodyTextColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.swatchColor);
            }
        }
        this.applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.galderia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galderia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded playlist replaces this screen's list, a
     * missing file triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.galderia.Audio586191.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean syncService = true;
                // Decided before the list is replaced, against the old list: true when the service
                // exists and either holds no list or holds one that isSameAs this screen's current
                // list.
                if (Audio586191.this.audioService == null || Audio586191.this.audioService.getPlaylist() != null && !Audio586191.this.audioService.getPlaylist().isSameAs(Audio586191.this.playlist)) {
                    syncService = false;
                }
                // The modes are read before the list changes and applied to the new one, so the
                // user's saved shuffle and repeat choices win over what the loaded file holds.
                final Playlist.RepeatMode repeatMode = Audio586191.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio586191.this.getShuffleMode();
                final Playlist sharedPlaylist = Audio586191_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    Audio586191.this.playlist = sharedPlaylist;
                    Audio586191.this.playlist.repeatMode = repeatMode;
                    Audio586191.this.playlist.shuffleMode = shuffleMode;
                    Audio586191.this.syncServicePlaylist(Audio586191.this.playlist);
                    Audio586191.this.refreshTrackList();
                    Audio586191.this.updateModeIndicators();
                    // A freshly loaded list is saved back at once through the manager.
                    Audio586191.this.savePlaylist();
                    if (syncService) {
                        Audio586191.this.audioService.setPlaylist(Audio586191.this.playlist);
                        Audio586191.this.audioService.playerType = 0;
                    }
                    Audio586191.this.refreshPlaybackUi();
                    // A player already paused on this list shows the blinking time, as it does on
                    // connection.
                    if (Audio586191.this.audioService != null && Audio586191.this.isPlayingThisPlaylist() && Audio586191.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio586191.this.startTitleBlink();
                    }
                }
                return;
            }
            // No saved playlist could be loaded, so one is built from the resource arrays.
            if ("com.galderia.Audio586191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio586191.this.expandPlaylist();
                return;
            }
            // Same steps as a load, without the immediate save since expansion asked the manager
            // to save; the spinner stops even when no playlist was shared.
            if ("com.galderia.Audio586191.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncService = true;
                if (Audio586191.this.audioService == null || Audio586191.this.audioService.getPlaylist() != null && !Audio586191.this.audioService.getPlaylist().isSameAs(Audio586191.this.playlist)) {
                    syncService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio586191.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio586191.this.getShuffleMode();
                final Playlist sharedPlaylist = Audio586191_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    Audio586191.this.playlist = sharedPlaylist;
                    Audio586191.this.playlist.repeatMode = repeatMode;
                    Audio586191.this.playlist.shuffleMode = shuffleMode;
                    Audio586191.this.syncServicePlaylist(Audio586191.this.playlist);
                    Audio586191.this.refreshTrackList();
                    Audio586191.this.updateModeIndicators();
                    if (syncService) {
                        Audio586191.this.audioService.setPlaylist(Audio586191.this.playlist);
                        Audio586191.this.audioService.playerType = 0;
                    }
                }
                Audio586191.this.stopRefreshing();
                return;
            }
            // PLAYLIST_SAVED needs no action. For ERROR only the ERROR_EXPANDING status acts, by
            // stopping the spinner; Enum.valueOf throws for an unknown status name.
            if (!"com.galderia.Audio586191.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.galderia.Audio586191.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.galderia.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING: {
                            Audio586191.this.stopRefreshing();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Updates the controls from the player's broadcasts: state changes, position, now-playing text
     * and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts for another screen's list are ignored, so this screen never shows foreign
            // playback.
            if (!Audio586191.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.galderia.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.galderia.extra.STATE");
                intent.getIntExtra("com.galderia.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the service's title, the pause button and a zeroed bar, and
                    // stops the blinking.
                    case Preparing: {
                        if (Audio586191.this.audioService != null) {
                            Audio586191.this.setTrackTitle(Audio586191.this.audioService.getNowPlayingText());
                        }
                        Audio586191.this.updatePlayPauseButtons(true);
                        Audio586191.this.stopTitleBlink();
                        if (Audio586191.this.seekBar != null) {
                            Audio586191.this.seekBar.setProgress(0);
                        }
                        Audio586191.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped zeroes the bar, shows play and blanks a real title; a no_track title
                    // stays.
                    case Stopped: {
                        Audio586191.this.resetSeekBar();
                        Audio586191.this.updatePlayPauseButtons(false);
                        Audio586191.this.stopTitleBlink();
                        if (Audio586191.this.statusText != null && !Audio586191.this.statusText.equals(Audio586191.this.getString(R.string.no_track))) {
                            Audio586191.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing redraws fully, which also restarts the position poller.
                    case Playing: {
                        Audio586191.this.refreshPlaybackUi();
                        Audio586191.this.updatePlayPauseButtons(true);
                        Audio586191.this.stopTitleBlink();
                        break;
                    }
                    // Paused shows play and starts the blinking time.
                    case Paused: {
                        Audio586191.this.updatePlayPauseButtons(false);
                        Audio586191.this.startTitleBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the rows so each row's playing marker follows the
                // player.
                final RecyclerView.Adapter adapter = Audio586191.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position defaults to 0 when the extra is missing; nothing moves until the seek
            // bar has been looked up.
            if ("com.galderia.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio586191.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.galderia.extra.SEEK_POSITION", 0);
                    Audio586191.this.seekBar.setProgress(position);
                    Audio586191.this.setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }
            // Empty text shows no_track. When the service is stopped and a real title is on
            // screen, new text blanks it; a no_track title is replaced by the new text.
            if ("com.galderia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.galderia.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Audio586191.this.audioService != null && Audio586191.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio586191.this.statusText != null && !Audio586191.this.statusText.equals(Audio586191.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = Audio586191.this.getString(R.string.no_track);
                }
                Audio586191.this.setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED needs no action here; an ERROR message is shown in the title area
            // until a later title replaces it.
            if (!"com.galderia.broadcast.TRACK_CHANGED".equals(action) && "com.galderia.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.galderia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio586191.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        /**
         * Set by cacheConnection before execute; the task reads the playlist, services and helpers
         * through it.
         */
        Audio586191 activity;

        /**
         * Runs on a worker thread and returns whether any cache entry changed. The cache settings
         * are read once per run, and each loop checks isCancelled so onStop can end it early.
         */
        @Override
        protected final Boolean doInBackground(final Object... params) {
            final Playlist playlist = this.activity.playlist;
            final AudioService audioService = this.activity.audioService;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    final boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // and the playingThis checks below keep player-state updates off this list.
                    final AudioItem currentItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
                    final int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            final String uri = track.location;
                            final boolean isCurrent = track.isSameTrack(currentItem);
                            if (this.activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                // A preloaded entry loses its flag when caching is off or its file
                                // is gone.
                                if (cacheItem.preloaded) {
                                    if (!(cacheEnabled && this.activity.cacheFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED entries start downloading,
                                // skipping live streams and items that cannot be downloaded.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(track.location);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state mirrors the player, STREAMING or PLAYING
                            // while playing and PAUSED while paused, even when the cache has no
                            // entry for it; in any other player state it is left alone.
                            if (playingThis && isCurrent) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the files on disk are reconciled; player states are
                    // not touched.
                    final int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            final String uri = track.location;
                            if (this.activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.preloaded) {
                                    if (cacheEnabled && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // True makes onPostExecute redraw the rows.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean changed) {
            // Runs on the UI thread and redraws the rows only when the task was not cancelled,
            // something changed and the list view exists.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
