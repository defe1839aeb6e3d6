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
 * Implements the transport-button click handler plus the adapter's item-click and context-menu
 * callbacks, so the adapter calls back into onItemClick and onContextMenuCreate with a row
 * position.
 */
public class Audio627978 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    private static boolean sFirstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it the "material" key.
     */
    private static AndromoActivity.ParentChecker materialChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils, and the share paths pass it to
     * AppUtils.getAppName for the fallback share text.
     */
    int themeId = -1;
    /**
     * Mirrors the last text passed to setTrackTitle, even when the view was not found;
     * updateSeekBar and the receivers compare it with the no_track string, and it is saved across
     * recreation under "StatusText".
     */
    private String statusText;
    /**
     * Background color for the controls bar, taken from the toolbar swatch when one arrives.
     */
    private int toolbarColor;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and also null when no refresh is
     * needed; startRefreshing checks it before expanding the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * Set in onServiceConnected and cleared in onDestroy; nearly every path null-checks it because
     * the binding is asynchronous and the UI can act before it connects.
     */
    private AudioService audioService;
    /**
     * Created and registered in onStart, then unregistered and set to null in onStop; the null
     * check there stops a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * -1 means no request pending. The code 1, 2 or 3 picks ringtone, notification or alarm in
     * setRingtoneWithPermission and doubles as the runtime permission request code, while
     * pendingRingtoneType holds the row position that setRingtone later takes as its track index.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * serviceBound turns true only in onServiceConnected. bindPending turns true as soon as
     * bindService is called, and onStop unbinds only when it is set, so it guards against both
     * double binding and unbinding a connection that was never requested.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Filled by cacheServiceConnection; null whenever the cache service is not bound, in which
     * case cache actions fall back to start intents.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBindPending;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefresh;
    /**
     * Records a refresh that was requested before the refresh menu item existed;
     * onCreateOptionsMenu replays it, and it is saved under "StartProgressWhenActionReady".
     */
    private boolean progressRunning;
    /**
     * Created only once the cache service connects, and cancelled and cleared in onStop.
     */
    private TrackCacheTask cacheTask;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private AdHolder.Listener cacheStateListener;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    /**
     * True when Playlist.isExpandable reports that the track resources need the playlist manager;
     * it then drives the load-on-create, reload-on-restart and save-on-stop paths.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit autoPlayTrack is set, track 0 starts once both the playlist and
     * the service exist; refreshAdapter and onServiceConnected clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * The fields from here to trackInfoTask hold the track info dialog's state;
     * onSaveInstanceState writes the text fields and flag, and onCreate reads them back.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view, read when the state is saved and
     * reapplied when the dialog is prepared.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while an info lookup is requested or running; it is saved as a parcelable so a
     * recreated activity can start the lookup again.
     */
    AudioItem trackInfoItem;
    /**
     * The running info lookup, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Location of the last live stream whose lookup gave no result, so isNewHtml can skip querying
     * it again; volatile makes a write from any thread visible to readers on other threads.
     */
    volatile String lastBadHtml;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Local broadcast manager that all three receivers register with, keeping these broadcasts
     * inside the app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Menu switches, all on here; onContextMenuCreate adds an entry only when its flag is set, and
     * onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareAsAction = true;
    /**
     * Current blink phase of the elapsed-time view; the blinker's runnable flips it on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created during field initialisation on the thread that builds the activity, so posted
     * runnables run on that thread, which is where the dialog calls in showTrackInfo must happen.
     */
    private final Handler handler = new Handler();
    /**
     * Connection to the playback service. On connect it syncs the UI, shares the playlist with the
     * service and runs any pending auto-play; on disconnect it only clears serviceBound.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object, and the result is null-checked
            // below before the service is used.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Brings the seek bar, times, title and play/pause buttons in line with whatever the
            // service is already doing, for example after returning to the screen mid-track.
            updateSeekBar();
            // A service already paused on this playlist gets the same blinking elapsed time that a
            // Paused broadcast would start.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Playlist handover: an empty service receives this playlist without auto-playing,
            // while a service holding the same playlist hands back its own instance so both sides
            // share one current index and order.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the playlists are the same, the activity and adapter switch to the
                    // service's object, so index changes made by the service appear in the list.
                    // When they differ, the service keeps playing its own playlist untouched.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An index from the launch intent takes priority over the generic pending flag,
                // and both are cleared here so the auto-play fires once even if the service
                // reconnects later.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Runs even when the playlist or the service is missing, so the shuffle and repeat
            // icons always reflect the saved modes.
            updatePlaylistIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // audioService is left as it was; only the flag changes, and later calls still
            // null-check the reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Cache connection: records the service and its bound flag, points the service at its
            // cache data files, and only then starts TrackCacheTask, whose doInBackground does
            // nothing while activity.audioCacheService is null.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Both file calls run before the task is created, so the scan that follows reads the
            // cache service after they have returned.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMergeDelete("Audio627978_cache.dat");
            // The activity is set on the task by hand because the task keeps no other link to it.
            cacheTask = new TrackCacheTask();
            cacheTask.activity = Audio627978.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheStateListener = null;
        }
    };

    // Toggles the current time view on and off while playback is paused.
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Sets the visibility from the current phase and then flips it, so successive
                // ticks alternate visible, invisible, visible; resetBlinker forces visible when
                // blinking stops.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once per second. It re-posts itself only while the service
     * reports playing, so pausing or stopping ends the loop by itself and updateSeekBar starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Does nothing when the service or seek bar is missing, and in that case it does not
            // re-post either.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 is shown as 0:00 instead of being formatted.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The 1000 ms delay sets the refresh rate of the elapsed-time text.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Both colors start at the same value; applyToolbarTheme replaces them from the toolbar theme,
     * with active used for the transport controls and inactive for the shuffle and repeat icons in
     * their off state.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Recorded from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row index from the "AutoPlayTrack" launch extra, read only on a fresh creation; -1 means
     * none, and it is reset to -1 after one use.
     */
    private int autoPlayTrack = -1;

    /**
     * Applies a shuffle mode to the local playlist and the service's playlist, updates the icon,
     * persists the mode under "PLAYLIST_MODE" and shows an optional toast. Passing null or an
     * empty message skips the toast, as the options menu does.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The local playlist is reshuffled first so the service's copy can be compared against the
        // new order.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // When the service shares this very playlist object (as onServiceConnected arranges),
        // hasSameOrder holds after the shuffle above and it is not shuffled a second time. A
        // separate service playlist with a different order gets its own shuffle, and with no local
        // playlist the service playlist is always shuffled.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The icon is updated before persisting, so the UI changes even if the preferences cannot
        // be obtained.
        updateShuffleIndicator(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the following read in getSavedShuffleMode
                // already sees the new mode.
                ed.commit();
            }
        }
        // Only non-empty messages reach showToast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sends the repeat mode to the service, stores it on the local playlist, updates the icon and
     * persists it under "REPEAT_MODE". Both the service and the playlist are optional; each is
     * updated only when present.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // Stored as the enum constant name, which getSavedRepeatMode parses back with valueOf.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Yes/No dialog. The same listener gets both buttons and tells them apart by the button
     * argument, while dismissal by back or by tapping outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   final DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio627978.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * SHUFFLE only tints the current drawable with the active color, while SEQUENTIAL and any
     * other value reload the shuffle icon and tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon; ALL_TRACKS, OFF and any other value show the plain
     * repeat icon. Only ONE_TRACK and ALL_TRACKS end up tinted with the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * True when the service holds a playlist isSameAs this activity's, whether or not audio is
     * playing right now. Most UI updates and all receiver handling are gated on it, so events from
     * a service playing another screen's playlist are ignored.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Dispatches the transport and indicator buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the whole playlist to the service and starts it at the playlist's current
            // index with player type 0, so a track chosen earlier with prev or next while idle is
            // the one that plays.
            if (id == R.id.play) {
                if (audioService != null && playlist != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist == null ? 0 : playlist.getCurrentIndex();
                    intent.putExtra("com.galderia.extra.TRACK_INDEX", index);
                    intent.putExtra("com.galderia.extra.PLAYER_TYPE", 0);
                    // The command goes through startService even though the service is bound, so
                    // it carries the action and extras as a normal start intent.
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop are sent whenever the service exists, without checking which
                // playlist it is playing.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, prev is forwarded to the service. Otherwise
                // only the local cursor moves and the list is redrawn so the highlighted row
                // follows, without any audio starting.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Same split as prev. The local next passes AdvanceReason.MANUAL, the reason the
                // playlist's next method takes for a user-driven step.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, each
                // with its own toast text.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, naming the new mode in a
                // toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    default:
                }
            }
        }
    }

    /**
     * A named file rather than getPreferences, so the saved shuffle and repeat modes are shared
     * with any activity that opens the same name, while the list position uses this activity's own
     * file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galderia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Because getSavedRepeatMode falls back to OFF whenever the preferences exist, the playlist
     * and service fallbacks run only when getPrefs returns null, and in that case OFF is the last
     * default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException for a string that is not a constant name; the stored
     * values come from mode.name(), and the default is OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String mode = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        return repeatMode;
    }

    /**
     * Same pattern as getSavedRepeatMode under the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String mode = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        return shuffleMode;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called by the base activity to choose the layout, which provides the recycler, controls stub
     * and ad container that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Scrolls the list to the row saved by saveListPosition, or to row 0 when nothing was saved;
     * it does nothing before layoutManager exists.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row along with the playlist's player state and current index
     * in the activity's own preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 comes back when no row is fully visible, for example an empty list; it is stored
            // as 0 so restoreListPosition always gets a usable index.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor ed = settings.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    // Player state and index are written only when a playlist exists; the list
                    // index is written regardless.
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Gives a newly loaded or expanded playlist to the service while keeping the service's
     * position. If the service holds an unrelated playlist the method returns early and the
     * service is left alone; otherwise the new playlist takes over the service's current track and
     * state.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // With no service playlist, the index carry-over is skipped and the new playlist is
            // handed over as is.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The callers set the field to newPlaylist before calling, so this compares the
                // service's playlist with the new one.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playlist that is not isSameAs the new one belongs to something
                    // else, so nothing is handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Trust the service's index only when the item at that index really is the
                    // item the service is playing.
                    int s_index = servicePlaylist.getCurrentIndex();
                    // Example: the service index is 3, but its item 3 is not the playing item; the
                    // playing item is then looked up in the new list, first as an object and then
                    // by location, and if found at 5 the new playlist's current index becomes 5.
                    boolean matches = (s_index != -1 && AudioItem.areSame(servicePlaylist.getItem(s_index), audioService.getCurrentItem()));
                    if (!matches) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            s_index = newPlaylist.indexOf(item);
                            if (s_index == -1) {
                                s_index = newPlaylist.indexOf(item.location);
                            }
                        } else {
                            s_index = -1;
                        }
                    }
                    // A lookup that found nothing gives -1, which fails isValidIndex, so the new
                    // playlist keeps its own index.
                    if (newPlaylist.isValidIndex(s_index)) {
                        newPlaylist.setCurrentIndex(s_index);
                    }
                }
                // Copies the service's playback state onto the new playlist so row rendering
                // reflects playing or paused.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service has no playlist, one that matches, or the same one.
            // playerType is reset to 0 whenever a playlist is given to the service, as elsewhere
            // in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist,
     * restores the scroll position, then runs any pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter receives this activity as its context, item-click listener and context-menu
        // listener, plus the row layout.
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio627978);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restored on every refresh, so a reload or expansion lands on the last saved row rather
        // than the top.
        restoreListPosition();
        // With the playlist or service missing, neither auto-play flag is cleared, so
        // onServiceConnected can still act on them after binding.
        if (playlist != null && audioService != null) {
            // Auto-play does not interrupt other playback: it starts only when the service is
            // stopped, or paused on another playlist. Example: paused on this same playlist means
            // the user's pause is kept; playing anything means nothing starts.
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(autoPlayTrack);
                }
                // The explicit index is used once, whether or not it started playback.
                autoPlayTrack = -1;
            } else {
                // With no explicit index and nothing pending there is nothing to do, and the
                // method ends here.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(0);
                }
            }
            // Reached only when the pending flag was set or an explicit index was handled.
            autoPlayPending = false;
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. That
     * screen reports no useful result, so permission is checked again here; with it, the saved
     * request is replayed, and without it the pending values are dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Below API 23 (M) there is no runtime write-settings permission, so writing is always allowed
     * there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                ? true
                : Settings.System.canWrite(this);
    }

    /**
     * Stores the pending request, then explains the need in a confirm dialog. Yes opens the system
     * write-settings screen for this package with request code 50, handled in onActivityResult,
     * while No or cancel drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int button) {
                        switch (button) {
                            // Only the positive button leads anywhere; every other button value
                            // clears the pending values.
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.galderia"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * Reports whether the device has telephony. A missing TelephonyManager counts as a phone, so
     * the ringtone option stays available in that case.
     */
    private boolean isPhone() {
        boolean isPhone = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            isPhone = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            isPhone = true;
        }
        return isPhone;
    }

    /**
     * Second stage of the set-sound flow, needing external storage write permission. If granted,
     * the sound is set at once and the pending values are cleared; if not, the permission is
     * requested with the same code 1, 2 or 3, so onRequestPermissionsResult can finish the job
     * with the stored row index.
     */
    private void setRingtoneWithPermission(int requestCode, int ringtoneType) {
        // Stored before the check because the rationale dialog and the permission callback both
        // read these fields later.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // Maps the menu code to a RingtoneManager type: 1 ringtone, 2 notification, 3 alarm.
            // Any other code sets nothing, but the pending values are still cleared.
            switch (requestCode) {
                case 1:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        } else {
            // When the system says a rationale should be shown, a confirm dialog explains first
            // and only Yes triggers the request; otherwise the request is made directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequestCode rather than the requestCode
                                        // parameter, which holds the same value unless something
                                        // reset it while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio627978.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                    }
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface arg0) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }
        }
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED, the state in which it can be both
     * read and written.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Readable name for a RingtoneManager type, used in error toasts; any type other than
     * ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name = "";
        int typeResId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        if (typeResId != 0) {
            name = getString(typeResId);
        }
        return name;
    }

    /**
     * Final step of setting a ringtone, notification or alarm sound. Checks run in order (mounted
     * storage, a playlist, a valid row, not a live stream, then a phone for ringtones), each with
     * its own toast on failure, and the copy itself is left to SetRingtoneService.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(trackIndex))
                        ? playlist.getItem(trackIndex)
                        : null;
                if (item != null) {
                    // A live stream has no fixed file to copy, so it is refused with a message
                    // naming the requested sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // are allowed on devices without it.
                        if (isPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // The item, the playlist's audio folder and the type travel as extras,
                            // and the outcome comes back on the SetRingtoneService broadcasts that
                            // SetRingtoneReceiver is registered for.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.galderia.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.galderia.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            intent.putExtra("com.galderia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up lazily and caches it, then sets the text only if the view exists; a
     * missing view is ignored.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Selects a row and starts it on the service. The local index is set first even without a
     * service, so the row is marked current; playback needs the adapter to have an item at that
     * index and a connected service.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item is read from the adapter only as a check that the index is in range; the
        // service receives the index, not the item.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoPlay(false);
                // Auto-play is switched off and the whole playlist handed over before the play
                // command, so the service plays exactly the chosen index.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.galderia.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                // If the service is not yet bound, the same play intent is used to bind and the UI
                // sync waits for onServiceConnected; otherwise the seek bar is synced straight
                // away.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Class names that count as parents for this activity, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Row tap: negative positions are ignored, anything else starts that row.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Each entry's group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share, 11 to 19 cache) and its item id carries the row position,
     * which is how onContextItemSelected knows what to act on.
     */
    @Override
    public final void onContextMenuCreate(ContextMenu menu, int position) {
        // An invalid row gets no entries at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; without one the menu falls
                // back to a generic header.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its flag and telephony, matching the check setRingtone
            // makes later.
            if (ringtoneMenuEnabled && isPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // Offline-cache entries, handled in onContextItemSelected as groups 11 to 19.
            if (cacheBound) {
                // The last argument is true only when the service plays this playlist, this row is
                // its current index, and playback is not stopped.
                AudioCacheHelper.addOfflineEntries(menu, position, item, audioCacheService,
                        isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position) && !audioService.isStopped());
            }
        }
    }

    /**
     * Handles the context-menu entries built above; the item id is the row position and the group
     * id the action. Every group handled here returns true even when a condition inside skipped
     * the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Item id -1 is not one of the row entries added here, so it goes to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Info only records the item and shows the progress dialog; onPrepareDialog starts the
        // lookup from trackInfoItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        // Groups 1 to 3 (ringtone, notification, alarm) first need the write-settings permission;
        // without it the request detours through the system settings screen and resumes in
        // onActivityResult.
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                // Shares a formatted description of the row's track, or a generic message with the
                // app name when formatTrackDescription returns an empty string.
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String description = formatTrackDescription(audioItem);
                            String shareText = (description.length() == 0)
                                    ? getString(R.string.listening_to, AppUtils.getAppName(this, themeId))
                                    : description;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            case 11:
                // Download the track into the cache and play it when done.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each click takes fresh request codes. With flag 0, getService returns an
                        // existing PendingIntent whose intent matches, and matching ignores
                        // extras, so reusing a code could hand back an earlier click's intent with
                        // another track index.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent carries the row index, player type 0, playlist id, the
                        // manager's action prefix and the title, so it can start the right track
                        // when the download finishes.
                        Intent playIntent = new Intent("com.galderia.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.galderia.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.galderia.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.galderia.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.galderia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio627978_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.galderia.extra.TITLE", title);
                        }
                        // A second PendingIntent that loads the saved playlist file travels inside
                        // the play intent as a nested extra.
                        Intent loadIntent = Audio627978_PlaylistManager.createLoadIntent(this, "Audio627978_playlist.json");
                        playIntent.putExtra("com.galderia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // The play PendingIntent is what the cache service fires on completion.
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            if (audioCacheService != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // start intent carries the same location, auto-play flag and
                                // completion intent.
                                audioCacheService.download(audioItem.location, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.galderia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galderia.extra.FROM_URI", audioItem.location);
                                downloadIntent.putExtra("com.galderia.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.galderia.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: the same routes as group 11 but with auto-play off and no completion
            // intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.galderia.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.galderia.extra.FROM_URI", audioItem.location);
                            downloadIntent.putExtra("com.galderia.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.location);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it this entry does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.location);
                    }
                }
                break;
            // Groups 14 and 15 both simply play the row.
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop (16 and 17) act only when the row is the service's current track on
            // this playlist, so an entry from a stale menu cannot affect other playback.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Group 18 resets the row's cache size to 0 through the cache service and, for the
            // track the service is currently on, also seeks playback to the start.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // The current-track branch seeks even when the cache service is missing, while
                    // the other branch needs the cache service to do anything.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getLocation(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getLocation(itemId), 0);
                        changed = true;
                    }
                    // The list is redrawn only when something was changed, so rows can show the
                    // new cache state.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete cached copy: the bound service is called directly, otherwise a DELETE start
            // intent is sent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.galderia.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.galderia.extra.FROM_URI", audioItem.location);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCached(audioItem.location);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Shows a short toast, creating it on first use and updating its text afterwards, so quick
     * toggles of shuffle or repeat replace each other; null or empty messages are dropped.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the title line and records the text in statusText even when the view is missing, so
     * saved state and the no_track comparisons still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Lazily finds and caches the total-time view, then sets its text if the view exists.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Builds the fixed string "audio_event": "Audio" lowercased, an underscore, then "event".
     */
    private static String getEventName() {
        StringBuilder builder = new StringBuilder();
        builder.append("Audio".toLowerCase());
        builder.append("_");
        builder.append("event");
        return builder.toString();
    }

    /**
     * Analytics type and title hooks read by the base activity.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio627978_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMillis as the
     * MAX_AGE_MILLISECS extra. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
     * the latter makes the receiver expand the playlist from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.galderia.Audio627978.PlaylistManager.action.LOAD",
                null, this, Audio627978_PlaylistManager.class
        );
        intent.putExtra("com.galderia.PlaylistManager.extra.FILENAME",
                "Audio627978_playlist.json");
        intent.putExtra("com.galderia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * On returning to a stopped activity, an expandable playlist is brought up to date based on
     * the manager's stored status: EXPANDED triggers a new expansion, SAVED reloads the file with
     * a one-day limit (86,400,000 ms), and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio627978_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L /* 1 day */);
            }
        }
    }

    /**
     * Stops the blinker and forces the time view visible so it is never left hidden mid-blink; if
     * the view was never found, nothing happens, including no stop.
     */
    private void resetBlinker() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Zeroes the seek bar and elapsed time, finding the seek bar first if it is not cached.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only when the cache service exists, the name is non-empty, and a file with that name
     * exists inside the service's cache directory.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheDirectory(), path).exists();
    }

    /**
     * Resynchronises the whole control bar with the service. The seek bar is looked up again on
     * every call because onStop clears the field, and nothing happens without it.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Not playing this playlist: the bar is disabled and zeroed, both times show 0:00, the
            // title shows no_track, blinking stops and the list is redrawn to clear any playing
            // row.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinker();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // From here the service is known to be on this playlist, so the bar accepts seeks.
            seekBar.setEnabled(true);
            // Without a loaded track only the progress is zeroed; the listener below is still
            // attached.
            if (audioService.hasTrack()) {
                int duration = audioService.getDuration();
                // The bar's maximum is the duration, so progress values are positions on the same
                // scale.
                seekBar.setMax(duration);
                // The title is replaced only when none has been shown yet or it still reads
                // no_track, so a title already set, such as an error message from the ERROR
                // broadcast, is not overwritten here.
                if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                int milliSeconds = audioService.getCurrentPosition();
                // -1 means the service has no position yet, shown as 0:00.
                if (milliSeconds != -1) {
                    seekBar.setProgress(milliSeconds);
                    String timeString = TimeFormat.format(milliSeconds);
                    setCurrentTimeText(timeString);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                // The duration is read a second time for the total-time text; -1 there is shown as
                // 0:00.
                duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormat.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                // Starts the one-second progress loop only while playing; progressUpdater keeps
                // itself going from there.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Replaced on each call; only changes made by the user are acted on, so the poller's
            // own setProgress calls do not trigger seeks.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The seek goes to the service only when it plays this playlist, but the
                    // elapsed-time text follows the thumb whenever a service exists.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Finally shows play or pause according to whether the service is playing.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when the caller says playing and the
     * service is on this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isStream = (isPlaying && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isStream) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isStream) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries matching the current modes each time the
     * options menu opens, so the ticks follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                shuffleMode = getShuffleMode();
                // Only SEQUENTIAL ticks off; any other shuffle mode ticks on.
                int selectedId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = shuffleSubMenu.findItem(selectedId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                MenuItem repeatModeItem = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedId = R.id.repeat_mode_off;
                // ONE_TRACK ticks single, ALL_TRACKS ticks all, and OFF or anything else ticks
                // off.
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        selectedId = R.id.repeat_mode_off;
                }
                repeatModeItem = repeatSubMenu.findItem(selectedId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu, places share as a toolbar action when shareAsAction is set
     * (removing it otherwise), and keeps refresh only for expandable playlists. The result comes
     * from the base class's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Capturing the refresh item is what lets startRefreshing work; a refresh requested before
        // this point is replayed now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles stop, the repeat and shuffle submenus, refresh, share and jump-to-current; anything
     * not marked handled goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (id == R.id.repeat_mode_off) {
            // Repeat entries are handled only when a playlist exists; otherwise they fall through
            // to the base class.
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.shuffle_mode_off) {
            // After switching mode, the shuffle entries leave handled false, so the item also
            // reaches the base class.
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
        } else if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
        } else if (id == R.id.refresh) {
            // Refresh saves the scroll position first so the list can return to it once the
            // expanded playlist arrives.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.share) {
            // Share text, in order of preference: the service's now-playing text plus the track's
            // web location, then the local playlist's current track, then a generic message with
            // the app name.
            String shareText = "";
            // A service with a track is used even if it plays another screen's playlist.
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                // Only locations that hasWebLocation accepts are appended, separated by a space.
                if (currentItem != null && currentItem.hasWebLocation()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += currentItem.location;
                }
            } else if (playlist != null) {
                // Index -1 means the playlist has no current track, so the generic fallback is
                // used.
                if (playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = formatTrackDescription(currentItem);
                }
            }
            // Every route that produced nothing ends with the same app-name message used by the
            // context-menu share.
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
            }
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.goto_current_track) {
            // Scrolls only when the service plays this playlist and is not stopped; otherwise a
            // toast says there is no current track.
            if (isPlayingCurrentPlaylist() && !audioService.isStopped()) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
        }
        // handled short-circuits the base class call.
        boolean value = (handled ? true : super.onOptionsItemSelected(item));
        return value;
    }

    /**
     * Builds shareable text for an item, wrapped in the listening_to string. Example: title
     * "Song", artist "A", album "B" and no year gives "Song (A, B)", followed by a space and the
     * location when hasWebLocation is true.
     */
    private String formatTrackDescription(AudioItem item) {
        String description = "";
        if (item != null) {
            // An item with no title is described by its location alone; with neither, the result
            // stays empty.
            description = item.title;
            if (description != null && description.length() > 0) {
                String value = "";
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parenthesised part appears only when at least one of artist, album and year
                // is present, joined by ", " in that order with missing parts skipped: artist and
                // year alone give "(A, 1)" style text.
                if (hasArtist || hasAlbum || hasYear) {
                    value += " (";
                    if (hasArtist) {
                        value += artist;
                        if (hasAlbum) {
                            value += ", " + album;
                        }
                        if (hasYear) {
                            value += ", " + year;
                        }
                    } else if (hasAlbum) {
                        value += album;
                        if (hasYear) {
                            value += ", " + year;
                        }
                    } else if (hasYear) {
                        value += year;
                    }
                    value += ")";
                }
                // value is empty when no details exist, so the title stands alone.
                description = description + value;
                if (item.hasWebLocation()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.location;
                }
            } else {
                description = (item.location == null || item.location.length() == 0)
                        ? ""
                        : item.location;
            }
        }
        // An empty description is returned unwrapped, so callers can test its length and use their
        // own fallback.
        description = (description.length() > 0) ? getString(R.string.listening_to, description) : description;
        return description;
    }

    /**
     * Stages the current playlist through the manager's static slot, then starts the SAVE action
     * for the JSON file; completion comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.galderia.Audio627978.PlaylistManager.action.SAVE",
                null, this, Audio627978_PlaylistManager.class
        );
        intent.putExtra("com.galderia.PlaylistManager.extra.FILENAME",
                "Audio627978_playlist.json");
        // Set before startService so the slot already holds this playlist when the intent is sent.
        Audio627978_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * True when the location is non-null and differs from the last stream that gave no metadata.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = (html != null && !html.equals(lastBadHtml));
        return isNew;
    }

    /**
     * Fills the info dialog fields from an item and an optional lookup result.
     */
    private void fillTrackInfo(AudioItem item, AudioResult result) {
        String value;
        // AudioResult.empty() is compared by identity as the no-data result. A stream name follows
        // the title after a blank line. Artist, album and year are always cleared, so those
        // sections stay hidden.
        if (result != null && result != AudioResult.empty()) {
            // The platform line separator joins the status lines and the two-line gap between
            // title and stream name.
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (result.getStreamTitle().length() > 0)
                    ? item.title + lineSeparator + lineSeparator + result.getStreamTitle()
                    : item.title;
            // The first line reads online when streamStatus is non-zero and offline when it is 0,
            // followed by current and unique listeners, peak, maximum and bitrate, each on its own
            // line.
            value =
                    getString((result.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + lineSeparator +
                            getString(R.string.metadata_current_listeners,
                                    result.currentListeners, result.uniqueListeners)
                            + lineSeparator +
                            getString(R.string.metadata_peak_listeners, result.peakListeners)
                            + lineSeparator +
                            getString(R.string.metadata_max_listeners, result.maxListeners)
                            + lineSeparator +
                            getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            value = "";
        }
        trackInfoShoutcast = value;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the item itself, not from the lookup result, so it appears
        // even when the lookup failed.
        trackInfoDescription = item.description;
    }

    /**
     * Called from the lookup listeners when a result is ready. It clears the task and item first,
     * so onSaveInstanceState no longer records a lookup in progress, then posts the dialog swap to
     * the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final AudioResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Order matters: remove the progress dialog, fill the fields, reset scroll,
                    // and set showingTrackInfo before showDialog, because onPrepareDialog fills
                    // the views only when that flag is set.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.location);
                }
            });
        }
    }

    /**
     * Ids for the deprecated managed-dialog API: 2 for the info dialog, 3 for the progress dialog
     * shown while the lookup runs.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Creates the managed dialogs. The info view is inflated on creation and kept in trackInfoView
     * so onPrepareDialog and onSaveInstanceState can reach its children.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so a later recreation does not bring
                // the dialog back.
                dialog = new android.support.v7.app.AlertDialog.Builder(Audio627978.this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate progress shown while the lookup runs.
                ProgressDialog progressDialog = new android.app.ProgressDialog(Audio627978.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running task and removes the
                        // dialog, so the next showDialog builds a fresh one; with no task, the
                        // cancel only dismisses.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills or starts work for a managed dialog each time it is shown.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider and text only when its text is non-empty, and is hidden with
                // GONE otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout; scrolling before the
                            // text is measured would leave the view at the top.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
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
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Picks the lookup from the item's type: live streams query the stream, assets are
                // read through an asset file descriptor, and anything else is looked up by its
                // location.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream that already gave no result is not queried again; the dialog
                        // opens at once with title and description only.
                        if (isNewHtml(item.location)) {
                            trackInfoItem = item;
                            // A null result records the location in lastBadHtml before the dialog
                            // shows, so the next request for that stream skips the query.
                            StreamInfoTask task = new StreamInfoTask(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(AudioResult result) {
                                    // A stream that gave no metadata is not queried again.
                                    if (result == null) {
                                        lastBadHtml = item.location;
                                    }
                                    showTrackInfo(item, result);
                                }
                            });
                            // Stored so cancelling the progress dialog or destroying the activity
                            // can cancel it.
                            trackInfoTask = task;
                            task.execute(new String[]{item.location});
                        } else {
                            showTrackInfo(item, AudioResult.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(AudioResult result) {
                                showTrackInfo(item, result);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                // Asset paths are relative to the playlist's audio folder when one
                                // is set. Example: folder "sounds" and location "a.mp3" open
                                // "sounds/a.mp3".
                                String fileName = item.location;
                                String folder = (playlist != null) ? playlist.audioFolder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{
                                        getAssets().openFd(fileName)
                                });
                            } catch (IOException e) {
                                e.printStackTrace();
                                // If the asset cannot be opened, the task is dropped and the info
                                // dialog still opens, filled with no result.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            fillTrackInfo(item, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset, non-stream items are looked up by location.
                            FileInfoTask fileTask = new FileInfoTask(listener);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{item.location});
                        }
                    }
                } else if (handler != null) {
                    // With no item, for example when restored state held none, the progress dialog
                    // is simply removed.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Receives the storage-permission result for request codes 1 to 3 from
     * setRingtoneWithPermission and, on grant, sets the sound for the stored row index.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array, which occurs when the request is interrupted, counts as
        // denied.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, granted or not, including codes passed to the base class.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Refreshes both indicators from the resolved modes, saved preference first.
     */
    private void updatePlaylistIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Shows the refresh progress by expanding the refresh item's action view. With no item yet,
     * progressRunning records the request so onCreateOptionsMenu can start it later.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    /**
     * Collapses the refresh view if present and always clears the deferred flag, so a stale
     * request is not replayed.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards; the result arrives as PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, and
     * either one stops the refresh progress.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.galderia.Audio627978.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio627978_PlaylistManager.class
        );
        // An empty playlist carrying the folder, expand policy, current shuffle and repeat modes
        // and this class's name as tag is staged in the manager's static slot before the intent is
        // sent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.directoryName = "Audio627978/playlist_1";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.tag = this.getClass().getName();
        Audio627978_PlaylistManager.setLoadedPlaylist(builder.build());
        // The manager receives resource ids rather than contents, and it reads files, titles,
        // descriptions and types itself.
        intent.putExtra("com.galderia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio627978_track_files);
        intent.putExtra("com.galderia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio627978_track_titles);
        intent.putExtra("com.galderia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio627978_track_descriptions);
        intent.putExtra("com.galderia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio627978_track_types);
        intent.putExtra("com.galderia.PlaylistManager.extra.FILENAME",
                "Audio627978_playlist.json");
        intent.putExtra("com.galderia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress starts together with the request; stopRefreshing runs in the receiver.
        startRefreshing();
    }

    /**
     * Background scan that brings each playlist row's cache entry in line with the files on disk
     * and with the service's playback. It returns whether anything changed, and onPostExecute then
     * redraws the list.
     */
    final class TrackCacheTask extends AsyncTask {

        /**
         * Set by cacheServiceConnection before execute; every access to the activity goes through
         * it.
         */
        Audio627978 activity;

        /**
         * Reads the playlist, service and cache service from the activity on the worker thread and
         * returns Boolean true when any row's cache state was changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean update = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // When caching is disabled, every preloaded or downloaded entry is demoted,
                // because the file checks below require cachingEnabled.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                String fileName;
                // With a service, playback states are reconciled as well; without one, only the
                // file checks run.
                if (audioService != null) {
                    boolean playlistIsCurrent = currentPlaylist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, trackItem is AudioItem.empty() and
                    // playlistIsCurrent is false, so the current-track branch never runs and any
                    // PLAYING or STREAMING row is set to STOPPED.
                    AudioItem trackItem = (playlistIsCurrent)
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int s_size = currentPlaylist.size();
                    // The loop checks isCancelled on each row, so onStop's cancel ends the scan
                    // early.
                    for (int index = 0; index < s_size && !isCancelled(); ++index) {
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null) {
                            fileName = item.location;
                            boolean matchesTrack = item.isSameTrack(trackItem);
                            // Only rows the cache service already knows are reconciled against
                            // files; unknown rows can still be marked by the current-track branch
                            // below.
                            if (activity.audioCacheService.hasItem(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                                // A preloaded entry loses its flag when caching is off or its file
                                // is gone.
                                if (cacheItem.preloaded) {
                                    if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(fileName, false);
                                        update = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry whose file is present gains the flag;
                                    // otherwise its state drops to NONE.
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fileName, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }
                                // state is read from the same cacheItem after the updates above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued rows are downloaded only when auto-download is on and the
                                // row is downloadable and not a live stream.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.location);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsCurrent || !matchesTrack)) {
                                    // A row still marked playing or streaming that is not the
                                    // service's current track is set to STOPPED.
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                    update = true;
                                }
                            }
                            // The service's current row is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; in any other state it is left
                            // unchanged.
                            if (playlistIsCurrent && matchesTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
                                    }
                                    update = true;
                                } else if (audioService.isPaused()) {
                                    // Paused is checked only after playing, so the two states
                                    // never both apply.
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
                                    update = true;
                                }
                            }
                        }
                    }
                } else {
                    // Same file reconciliation without a service; queue handling and playback
                    // marks are skipped.
                    int s_size = currentPlaylist.size();
                    for (int index = 0; index < s_size && !isCancelled(); ++index) {
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null) {
                            fileName = item.location;
                            if (activity.audioCacheService.hasItem(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                                if (cacheItem.preloaded) {
                                    if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(fileName, false);
                                        update = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fileName, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the task is declared with raw types.
            return Boolean.valueOf(update);
        }

        /**
         * Redraws the list on the main thread only when the scan changed something and was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean found = (Boolean) result;
            if (!isCancelled() && found.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Saves the track-info state, refresh flags and title text; onCreate reads them back, since
     * onRestoreInstanceState only calls super.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // A lookup still in progress is saved as its item, so the recreated activity can restart
        // it.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // Stored under the key "LastBad7Html", which onCreate reads back with the same spelling.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read live from the dialog's scroll view, and only while the
        // dialog is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // Refresh state and the expandable flag are saved so the refresh item and its progress
        // come back correctly after recreation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Saved fields are read in onCreate, so this override only calls the base class.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Derives the active and inactive colors and applies them to the control bar: transport
     * buttons, title and times use active, shuffle and repeat icons use inactive.
     */
    private void applyToolbarTheme(int customWindowColor) {
        // -1 means no explicit color: the primary color of the toolbar theme is used, and if that
        // theme attribute is missing activeColor keeps its previous value.
        if (customWindowColor == -1) {
            int toolbarTextColorAttrId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTextColorAttrId != 0) {
                customWindowColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTextColorAttrId));
                activeColor = customWindowColor;
            }
        } else {
            activeColor = customWindowColor;
        }
        // inactive starts equal to active and becomes the theme's secondary color, computed from
        // active, when the toolbar theme exists.
        inactiveColor = activeColor;
        int toolbarTextColorAttrId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTextColorAttrId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTextColorAttrId), activeColor);
        }
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter((activeColor), PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter((activeColor), PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter((activeColor), PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter((activeColor), PorterDuff.Mode.SRC_IN);
        }
        // Both indicators start inactive here; updateShuffleIndicator and updateRepeatIndicator
        // switch them to active for their on states.
        ImageView shuffleIndicatorImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorImageView != null) {
            shuffleIndicatorImageView.setColorFilter((inactiveColor), PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicatorImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorImageView != null) {
            repeatIndicatorImageView.setColorFilter((inactiveColor), PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Called with toolbar swatch colors; a swatch of -1 leaves the controls background unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // textColor goes through as the custom color, so -1 makes applyToolbarTheme fall back to
        // the theme lookup.
        applyToolbarTheme(textColor);
    }

    /**
     * Sets up the controls, list and theme, restores saved dialog and refresh state, reads the
     * auto-play extra on a fresh launch, and either builds the playlist at once or asks the
     * playlist manager for it. Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio627978_activity_title);
        // The controls layout is inflated into the stub before any button lookup, since the
        // buttons exist only after inflation.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons route to onClick; each one is optional and skipped when not found.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler is used without a null check, so the layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once; the share paths use it for the app name.
        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }
        // True when a track info dialog was showing or being prepared before recreation.
        boolean restoringTrackInfo;
        // Restores the fields written by onSaveInstanceState; a saved item alone also marks a
        // track-info restore.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An in-progress lookup counts as restoring track info, which changes the playlist
            // load request below.
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A saved title is shown at once, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // Launch extras are read only on a fresh creation, so a rotation does not trigger
        // auto-play again.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Always cleared at creation, so a pending play never survives into a new instance.
        autoPlayPending = false;
        // When the manager is already loading, no second request is made and its broadcast
        // delivers the playlist.
        boolean isLoading = Audio627978_PlaylistManager.isLoading(this);
        if (!isLoading) {
            // Expandable playlists are requested from the manager with a one-day limit (86,400,000
            // ms), or 0 when a track-info dialog is being restored.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio627978_track_types, R.array.Audio627978_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 24 * 60 * 60 * 1000L : 0L); // 1 day
            } else {
                // Non-expandable playlists are built straight from the resource arrays with the
                // resolved modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.directoryName = "Audio627978/playlist_1";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio627978_track_files, R.array.Audio627978_track_titles,
                        R.array.Audio627978_track_descriptions, R.array.Audio627978_track_types);
                resourceBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.tag = this.getClass().getName();
                playlist = resourceBuilder.build();
                // The service is usually not bound yet, so any auto-play here waits for
                // onServiceConnected.
                refreshAdapter();
            }
        } else {
            // On a fresh launch during loading, the expandable and refresh flags are computed here
            // because no saved state supplies them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio627978_track_types, R.array.Audio627978_track_files);
                needRefresh = playlistExpandable;
            }
            // If the manager is expanding, the refresh progress resumes.
            if (Audio627978_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The window manager service is used without a null check; only the display is checked.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Initial colors come from the theme until a toolbar swatch arrives.
        applyToolbarTheme(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the scroll position whenever the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Called after super, as in the other lifecycle overrides in this class.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Cancels any info lookup and stops the blinker; unbinding and receiver removal already
     * happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // Stopping the blinker keeps its runnable from acting on the views after destruction.
        blinker.stop();
        // Cleared last, so the receivers and connection treat the service as gone.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Binds both services, registers the three local receivers, and syncs the control bar.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type is refreshed from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only if neither connected nor already requested, so a bind made by playTrackAt is
        // not repeated.
        if (!serviceBound) {
            if (!bindPending) {
                bindPending = true;
                // BIND_AUTO_CREATE creates the service if it is not running; the START action and
                // player type 0 travel on the binding intent.
                Intent intent = new Intent("com.galderia.audio.action.START",
                        null, this, AudioService.class);
                intent.putExtra("com.galderia.extra.PLAYER_TYPE", 0);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Bound once per start cycle; onStop resets the flag.
        if (!cacheBindPending) {
            cacheBindPending = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, which onStop
        // restores, so registrations stay paired with unregistrations.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galderia.broadcast.STATE_CHANGED");
            filter.addAction("com.galderia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galderia.broadcast.POSITION_CHANGED");
            filter.addAction("com.galderia.broadcast.TRACK_CHANGED");
            filter.addAction("com.galderia.broadcast.ERROR");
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
            IntentFilter filter = new IntentFilter(
                    "com.galderia.Audio627978.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galderia.Audio627978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galderia.Audio627978.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galderia.Audio627978.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galderia.Audio627978.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs before the service connects, so on a cold start it usually shows the no-track state
        // until onServiceConnected syncs again.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist, cancels the cache scan, unbinds both services, unregisters the
     * receivers, and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving, so requests do not pile up.
        if (playlistExpandable && !Audio627978_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Cancelling lets the scan end at its next row check; its onPostExecute also checks
        // isCancelled.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding follows the pending flags, which are set as soon as bindService is called, and
        // each bound flag is cleared with them.
        if (cacheBindPending) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindPending = false;
        }
        if (bindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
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
        // Cached views are dropped so the next updates look them up again.
        trackTitleView = null;
        seekBar = null;
        // Also clears any deferred refresh request.
        stopRefreshing();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Asks the shared checker whether the "material" parent is reachable.
     */
    @Override
    protected boolean isParentReachable() {
        return materialChecker.isReachable(this, "material");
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
            if ("com.galderia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.galderia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles playlist manager results: a loaded or expanded playlist becomes the activity's
     * playlist, a missing one starts an expansion, and an expansion error stops the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The same steps as expansion, except a loaded playlist is saved again and the seek
            // bar and blink state are refreshed.
            if ("com.galderia.Audio627978.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the field is replaced: isPlaying is true when the service exists
                // and holds either no playlist or one isSameAs the previous playlist, whether or
                // not audio is actually playing.
                boolean isPlaying = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Modes are read before the swap so the user's saved choices override whatever the
                // file holds.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio627978_PlaylistManager.getLoadedPlaylist();
                // A null slot leaves the current playlist untouched.
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshAdapter();
                    updatePlaylistIndicators();
                    // The loaded playlist is saved again with the modes just applied.
                    savePlaylist();
                    // When the service was on the old playlist or had none, it now plays the new
                    // object, even if adoptPlaylist returned early.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    // The bar and blinker are refreshed after the handover so they reflect the
                    // adopted playlist.
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.galderia.Audio627978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing usable was saved, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.galderia.Audio627978.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handover as a load, without saving here because the expansion request
                // already asked the manager to save.
                boolean isPlaying = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio627978_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshAdapter();
                    updatePlaylistIndicators();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Progress stops whether or not a playlist came back.
                stopRefreshing();
            } else if ("com.galderia.Audio627978.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.galderia.Audio627978.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // valueOf throws for an unknown status name; only ERROR_EXPANDING is acted on, and
                // it stops the refresh progress.
                String stat = intent.getStringExtra("com.galderia.PlaylistManager.extra.STATUS");
                if (stat != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stat);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies playback broadcasts to the control bar and list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Events are dropped unless the service is on this playlist, so another screen's
            // playback cannot change this UI.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.galderia.broadcast.STATE_CHANGED".equals(action)) {
                String stat = intent.getStringExtra("com.galderia.extra.STATE");
                intent.getIntExtra("com.galderia.extra.PLAYER_TYPE", 0);
                // The state arrives as the enum constant name and is parsed with valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stat);
                switch (state) {
                    // Preparing shows the service's title and the pause button, and resets
                    // position and blinking while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing does a full resync, which also restarts the one-second poll.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        break;
                    // Paused shows play and starts the blinking elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // Stopped zeroes the bar and blanks the title unless it already reads
                    // no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlinker();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                }
                // The list is redrawn after every state change so row highlights follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galderia.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions pushed by the service update the bar and the elapsed-time text
                // immediately, outside the one-second poll.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.galderia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String text = TimeFormat.format(position);
                    setCurrentTimeText(text);
                }
            } else if ("com.galderia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.galderia.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track; a non-empty text that arrives while
                // stopped is blanked unless the title already reads no_track, matching the Stopped
                // branch.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.galderia.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.galderia.broadcast.ERROR".equals(action)) {
                // Errors replace the title line with the service's message; a null message leaves
                // the title as it is.
                String msg = intent.getStringExtra("com.galderia.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }
}
