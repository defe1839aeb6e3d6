/*
 * Presents a list of audio tracks with play, pause, previous, next, seek, shuffle and repeat
 * controls, and keeps that screen in step with a bound AudioService that does the playing and a
 * bound AudioCacheService that keeps offline copies. The playlist field is shared state: it is
 * built straight from resource arrays, or loaded and expanded by Audio587666_PlaylistManager,
 * whose results come back as local broadcasts to PlaylistManagerReceiver. Most controls first
 * check with isPlayingCurrent whether the service holds this same list; only then do service
 * broadcasts change the screen. onStart binds both services and registers the receivers, and
 * onStop saves, unbinds and unregisters. Setting a ringtone runs a two-step permission flow
 * (system settings, then storage) before SetRingtoneService is started.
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

import com.galderia.AudioService.PlaybackState;
import com.galderia.CacheItem.CacheState;
import com.galderia.Playlist.AdvanceReason;
import com.galderia.Playlist.ExpandPolicy;
import com.galderia.Playlist.PlaylistBuilder;
import com.galderia.Playlist.RepeatMode;
import com.galderia.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons, and the adapter reports row taps
 * and context-menu creation back to it, so every user action on the list arrives in a method of
 * this class.
 */
public class Audio587666 extends AndromoActivity implements
        View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    private static boolean logEnabled = true;

    /**
     * Location of the last live stream whose metadata fetch gave no result. onPrepareDialog skips
     * a new network fetch for that same location and shows the dialog without stream data. It is
     * saved under the key "LastBad7Html" so the rule survives recreation.
     */
    volatile String lastBadHtml;
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Filled from AppUtils.getThemeId in onCreate while it is still -1, and later passed to
     * AppUtils.getAppName to build the fallback share text.
     */
    int currentId = -1;
    private Playlist playlist;
    /**
     * Set when bindService is called and cleared in onStop. It stops onStart from binding a second
     * time while a connection is still on its way, and onStop unbinds when either this or
     * serviceBound is set.
     */
    private boolean bindPending = false;
    /**
     * Remembers that refresh progress should be showing. showRefresh sets it when the menu item
     * does not exist yet, so onCreateOptionsMenu can show the progress once the menu is built. It
     * is saved across recreation.
     */
    private boolean progressRunning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. Only the expandable-playlist
     * paths in onCreate set it to true.
     */
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private AudioCacheService audioCacheService;
    private boolean retainingConfig;
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Before Android M (API 23) there is no runtime check, so the answer is true. From M on,
     * Settings.System.canWrite decides. The ringtone, notification and alarm actions use it to
     * choose between asking for system settings access first or going straight to the storage
     * permission.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * setRingtone calls this first and refuses with a toast when the external storage state is
     * anything other than MEDIA_MOUNTED.
     */
    static private boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Flipped on each run of the blink runnable so the current-time label alternates between
     * visible and invisible.
     */
    private boolean isCurrentTime = false;
    private final Handler handler = new Handler();
    /**
     * Blinks the current-time label while playback is paused. Each run applies the flag and then
     * inverts it. It is started when a Paused state is seen and stopped by showCurrentTime, which
     * also forces the label visible so it never stays hidden.
     */
    private BlinkHelper progressToggler = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView
                        .setVisibility(isCurrentTime ? View.VISIBLE : View.INVISIBLE);
                isCurrentTime = !isCurrentTime;
            }
        }
    });
    private View trackInfoView;
    /**
     * The trackInfo fields hold the contents of the track info dialog. showTrackInfo fills them,
     * onPrepareDialog copies them into the views and hides any section whose text is empty, and
     * onSaveInstanceState and onCreate carry them across recreation so the open dialog comes back
     * with the same text and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * The item whose metadata is being fetched. The context menu sets it before showing the
     * progress dialog, onPrepareDialog reads it to start the fetch, and showTrackInfo or a cancel
     * clears it. It is saved as "GettingTrackInfo", so a recreated activity starts the fetch
     * again.
     */
    AudioItem pendingItem;
    /**
     * The last text passed to setTrackTitle. Several places compare it with the no_track string to
     * decide whether the title may be replaced or blanked, and it is saved as "StatusText".
     */
    private String statusText;
    private Toast toast = null;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        /*
         * (non-Javadoc)
         *
         * @see
         * android.content.ServiceConnection#onServiceConnected(android.content
         * .ComponentName, android.os.IBinder)
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service through a reference object, and every later use
            // checks audioService for null before calling it.
            audioService = (AudioService) ((ServiceBinder) service)
                    .serviceReference.get();
            serviceBound = true;
            // Redraws the controls first. This uses isPlayingCurrent, which compares the local
            // list with the service's list as it is before any handover below.
            updateServiceState();
            // The service may already be paused on this list from an earlier session, so blinking
            // starts at once instead of waiting for the next state broadcast.
            if (audioService != null && isPlayingCurrent()) {
                if (audioService.getState() == PlaybackState.Paused) {
                    if (progressToggler != null) {
                        progressToggler.start();
                    }
                }
            }
            // Three cases. If the service has no list or an empty one, it takes this list without
            // autoplay. If its list isSameAs this one, the activity adopts the service's instance
            // so both share the current index and state, and the adapter is pointed at it. If the
            // service holds a different list, nothing is handed over and isPlayingCurrent stays
            // false, so the controls show no track.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        if (playlist.isSameAs(serviceList)) {
                            playlist = serviceList;
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            AudioListAdapter adapter = (AudioListAdapter) recyclerView
                                    .getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    }
                    // A track requested through the launch intent's "AutoPlayTrack" extra is
                    // played as soon as both list and service exist. Resetting the field to -1
                    // makes this a one-shot. playTrack hands this list to the service even when it
                    // held another one.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }
            // The modes may come from preferences that differ from what the service list carried,
            // so both indicators are redrawn after the handover.
            Audio587666.this.updateShuffleIndicator(Audio587666.this
                    .getShuffleMode());
            Audio587666.this.updateRepeatIndicator(Audio587666.this
                    .getRepeatMode());
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * android.content.ServiceConnection#onServiceDisconnected(android.content
         * .ComponentName)
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last value until onDestroy sets it
            // to null.
            serviceBound = false;
        }

    };
    private boolean serviceBound = false;

    /**
     * True when there is no TelephonyManager at all, or when its phone type is anything other than
     * PHONE_TYPE_NONE. A device without phone hardware therefore loses the ringtone menu item, and
     * setRingtone refuses TYPE_RINGTONE on it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * All five flags start true. Each gates both the matching context or options menu entry and
     * the handler for that entry.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareMenuItem = true;

    /**
     * One Toast is created and reused, so a quick series of messages replaces the shown text
     * instead of queueing several toasts. A null or empty message is ignored.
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

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * cacheBindRequested is set as soon as onStart calls bindService, and cacheBound only once the
     * connection arrives. onStop unbinds based on the request flag, so a bind that never connected
     * is still released.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * When true, refreshList or onServiceConnected plays track 0 once the service is available.
     * onCreate sets it to false.
     */
    private boolean autoPlayFirst;

    private LocalBroadcastManager broadcastManager;

    /**
     * Stops the blink and leaves the label visible, because the blink may have stopped on its
     * invisible phase.
     */
    private void showCurrentTime() {
        if (progressToggler != null && currentTimeView != null) {
            progressToggler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws the whole control bar from the service. The seek bar is looked up again each time
     * because onStop sets the field to null. When the service plays this list, the bar's maximum
     * is the track duration and its progress is the current position. A position or duration of -1
     * is treated as unknown and shown as 0:00, and the one-second progress loop is scheduled only
     * while playing. Otherwise the bar is disabled, all labels reset to zero and no_track, and the
     * list is redrawn.
     */
    private void updateServiceState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text is written only when no title is shown yet or it still
                    // reads no_track, so an error message or stream text already on screen is
                    // kept.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormat.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on every call. Only moves made by the user (fromTouch)
                // seek the service, and only while it plays this list. The time label follows the
                // thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    /**
                     * @see android.widget.SeekBar.OnSeekBarChangeListener#onProgressChanged(android.widget.SeekBar,
                     *      int, boolean)
                     */
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    /**
                     * @see android.widget.SeekBar.OnSeekBarChangeListener#onStartTrackingTouch(android.widget.SeekBar)
                     */
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    /**
                     * @see android.widget.SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(android.widget.SeekBar)
                     */
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTime();
                RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible. Pause shows only when the caller says
     * playback runs and the service holds this list; in every other case play shows. The buttons
     * are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingCurrent();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The central test used throughout: a service exists, a local list exists, and the service's
     * list isSameAs it. When it is false, service broadcasts are ignored, and previous or next
     * only move the local index.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Looked up lazily because the view may not exist yet on the first call.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * A self-rescheduling loop on the seek bar's message queue. Each run copies the service
     * position into the bar and label, then posts itself again after 1000 ms while the service
     * reports playing. The loop ends when playback stops, when audioService becomes null, or when
     * onStop sets seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * On connection it selects the shared cache file, loads this screen's own cache file into it
     * with loadAndMergeDelete, and then starts PlaylistCacheTask to reconcile cache states with
     * the files on disk. onStop cancels that task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        /*
         * (non-Javadoc)
         *
         * @see
         * android.content.ServiceConnection#onServiceConnected(android.content
         * .ComponentName, android.os.IBinder)
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service)
                    .serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMergeDelete("Audio587666_cache.dat");
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio587666.this;
            cacheTask.execute();
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * android.content.ServiceConnection#onServiceDisconnected(android.content
         * .ComponentName)
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The reference to the ad holder is dropped along with the cache binding.
            cacheBound = false;
            infoRequest = null;
        }

    };
    private PlaylistCacheTask cacheTask;

    /**
     * In SHUFFLE mode the current drawable is kept and tinted with accentColor. Any other mode
     * resets the shuffle drawable and tints it with toolbarAccentColor, so only an active mode
     * shows the accent.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    imageView.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(toolbarAccentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon in the accent colour, ALL_TRACKS the plain repeat icon
     * in the accent colour, and OFF or any other value the plain icon in toolbarAccentColor. In
     * ALL_TRACKS the second setColorFilter call replaces the first.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                            ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(toolbarAccentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A fixed file name, not one derived from the activity, so the shuffle and repeat modes stored
     * here are read by every screen that uses the same name. Mode 0 is MODE_PRIVATE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galderia.AudioActivity", 0);
    }

    /**
     * Modes are stored as enum names under "PLAYLIST_MODE", with SEQUENTIAL as the default when
     * the key is missing. A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private ShuffleMode readShufflePref() {
        SharedPreferences prefs = getPrefs();
        return prefs == null ? null : ShuffleMode.valueOf(prefs
                .getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
    }

    /**
     * The stored preference wins. Because readShufflePref already supplies a default for a missing
     * key, the fallback chain (local list, then service, then SEQUENTIAL) is reached only when no
     * preferences object is returned.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = readShufflePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the local list and reshuffles it when switching on. The service list
     * gets the same mode, and when switching on it is reshuffled only if hasSameOrder reports an
     * order different from the local list, or if there is no local list. The indicator is then
     * redrawn, the mode is stored with a synchronous commit, and a non-empty toastString is shown.
     * Switching off does not reshuffle either list here.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastString) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist()
                : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!serviceList.hasSameOrder(playlist)) {
                        serviceList.shuffle();
                    }
                } else {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Same scheme as readShufflePref, under the key "REPEAT_MODE" with OFF as the default.
     */
    private RepeatMode readRepeatPref() {
        SharedPreferences prefs = getPrefs();
        return prefs == null ? null : RepeatMode.valueOf(prefs
                .getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = readRepeatPref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * The service receives the mode through its setter and the local list through its field. It is
     * then stored, so the next getRepeatMode reads it back from preferences.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * True when Playlist.isExpandable finds track entries in the resource arrays that need
     * expanding by the playlist manager. It selects the load-and-expand path in onCreate, the
     * re-expand or reload in onRestart, and the save in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Shared by all instances, and used only through isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * @see com.galderia.AndromoActivity#getParentClassNamesArray()
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The playlist is passed to the manager through its static setLoadedPlaylist instead of
     * through the intent, and then the SAVE action is started. The file name
     * "Audio587666_playlist.json" is the same one used by load and expand.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.galderia.Audio587666.PlaylistManager.action.SAVE", null,
                this, Audio587666_PlaylistManager.class);
        saveIntent.putExtra("com.galderia.PlaylistManager.extra.FILENAME",
                "Audio587666_playlist.json");
        Audio587666_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * False while the cache service is unbound, the URL is null or empty, or its item has no file.
     */
    private boolean cachedFileExists(String url) {
        // Also called from PlaylistCacheTask on its worker thread, where it reads the cache
        // service field and touches the file system for each item.
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getItemPath(url)).exists();
    }

    /**
     * Gives newPlaylist to the service while keeping the service on the track it already has. When
     * the service has no list, newPlaylist is installed directly. When the service list neither
     * matches the local list nor isSameAs the new one, the method returns without changing the
     * service. Both callers assign the new list to the playlist field just before calling, so
     * playlist and newPlaylist are the same object here.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.prepare();
                if (!currentList.matches(playlist)) {
                    if (!currentList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted only if its item is the service's
                    // current item. Otherwise the new list is searched for that item, then for its
                    // location. For example, if the service index is 3 but the current item sits
                    // at 5 in the new list, the new list's index becomes 5. An index of -1 or one
                    // out of range is not applied.
                    int playlistIndex = currentList.getCurrentIndex();
                    if (playlistIndex == -1
                            || !AudioItem.areSame(currentList.getItem(playlistIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playlistIndex = newPlaylist.indexOf(currentItem);
                            if (playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOf(currentItem.location);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // The service's playback state is copied whenever the service had a list, so
                // saveListState later stores the right state for the new list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Receives the service's local broadcasts. Every action is ignored unless the service plays
     * this same list, so a screen showing another list never reacts to them.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /*
         * (non-Javadoc)
         *
         * @see
         * android.content.BroadcastReceiver#onReceive(android.content.Context,
         * android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean playingCurrent = isPlayingCurrent();
            if (!playingCurrent) {
                return;
            }
            String stateValue = null;
            // The STATE extra must hold the name of a PlaybackState constant, because valueOf
            // throws for any other string.
            if ("com.galderia.broadcast.STATE_CHANGED".equals(action)) {
                stateValue = intent
                        .getStringExtra("com.galderia.extra.STATE");
                intent.getIntExtra(
                        "com.galderia.extra.PLAYER_TYPE", 0);
                PlaybackState playbackState = PlaybackState.valueOf(stateValue);
                switch (playbackState) {
                    // Stopped resets the seek bar, time and buttons and makes the time label
                    // steady. The title is blanked unless it reads no_track, so the last track's
                    // name does not linger.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Audio587666.this.setCurrentTime("0:00");
                        Audio587666.this.updatePlayPauseButtons(false);
                        Audio587666.this.showCurrentTime();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused keeps the position on screen and starts blinking the time label.
                    case Paused:
                        Audio587666.this.updatePlayPauseButtons(false);
                        if (progressToggler != null) {
                            progressToggler.start();
                        }
                        break;
                    // Preparing shows the new track's text straight away and the pause button,
                    // since playback is about to begin, and resets the position to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        Audio587666.this.updatePlayPauseButtons(true);
                        Audio587666.this.showCurrentTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Audio587666.this.setCurrentTime("0:00");
                        break;
                    // Playing takes the full updateServiceState path, which also reads the
                    // duration and starts the one-second progress loop.
                    case Playing:
                        Audio587666.this.updateServiceState();
                        Audio587666.this.updatePlayPauseButtons(true);
                        Audio587666.this.showCurrentTime();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so the rows can reflect the new
                // state.
                RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galderia.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // The position arrives in the extra, with 0 as the default when it is missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.galderia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.galderia.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlayingText = intent
                        .getStringExtra("com.galderia.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text that arrives while the service
                // is stopped is replaced by "" unless the title already reads no_track, which
                // matches the blanking done by the Stopped case.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        PlaybackState playbackState = audioService.getState();
                        if (playbackState == PlaybackState.Stopped) {
                            if (statusText != null
                                    && !statusText.equals(
                                    getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.galderia.broadcast.TRACK_CHANGED"
                    .equals(action)) {

            } else if ("com.galderia.broadcast.ERROR".equals(action)) {
                // The error message takes the title's place. Because it is not the no_track text,
                // updateServiceState will not overwrite it with the now-playing text later.
                String errorMessage = intent
                        .getStringExtra("com.galderia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /*
         * (non-Javadoc)
         *
         * @see
         * android.content.BroadcastReceiver#onReceive(android.content.Context,
         * android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /*
         * (non-Javadoc)
         *
         * @see
         * android.content.BroadcastReceiver#onReceive(android.content.Context,
         * android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.galderia.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {

            } else if ("com.galderia.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles the results of the LOAD, EXPAND and SAVE requests started by this activity. The
     * loaded or expanded list is always read from the manager's static holder, not from the
     * intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /*
         * (non-Javadoc)
         *
         * @see
         * android.content.BroadcastReceiver#onReceive(android.content.Context,
         * android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.galderia.Audio587666.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced: the service is followed only if it has no
                // list or still holds the list this screen showed until now.
                boolean listen = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist()
                        .isSameAs(Audio587666.this.playlist));
                // Modes are read before the swap so the preferences override whatever modes were
                // saved with the list file.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist serviceList = Audio587666_PlaylistManager
                        .getLoadedPlaylist();
                if (serviceList != null) {
                    playlist = serviceList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded list back with the current modes applied.
                    savePlaylist();
                    if (listen) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    // Redraws the controls for the new list and resumes the pause blink if the
                    // service is paused on it.
                    updateServiceState();
                    if (audioService != null && isPlayingCurrent()) {
                        if (audioService.getState() == PlaybackState.Paused) {
                            if (progressToggler != null) {
                                progressToggler.start();
                            }
                        }
                    }
                }
            } else if ("com.galderia.Audio587666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The manager found no list it could use, so the list is rebuilt from the resource
                // arrays by expanding it.
                expandPlaylist();
            } else if ("com.galderia.Audio587666.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as the loaded case, except that nothing is saved here, because the
                // EXPAND request already asked the manager to save after expanding, and the
                // refresh progress is hidden when done.
                boolean listen = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist()
                        .isSameAs(Audio587666.this.playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist serviceList = Audio587666_PlaylistManager
                        .getLoadedPlaylist();
                if (serviceList != null) {
                    playlist = serviceList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (listen) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefresh();
            } else if ("com.galderia.Audio587666.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.galderia.Audio587666.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING has
                // an effect, ending the refresh progress that expandPlaylist started.
                String playlistStatus = intent
                        .getStringExtra("com.galderia.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with the service's
     * playback, on a worker thread. It reads the activity's fields directly and returns a Boolean
     * telling onPostExecute whether to redraw. isCancelled is checked on each item, so the cancel
     * in onStop ends the loop early.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {
        Audio587666 activity;

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Object doInBackground(Object[] data) {
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // storageAvailable takes the cache-enabled setting. When it is false, every
                // preloaded or downloaded entry is treated as having no file.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean listen = currentPlaylist
                            .isSameAs(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty stands in as the
                    // current item, so isSameTrack matches nothing and no row is marked as
                    // playing.
                    AudioItem currentItem = listen
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    final int c = currentPlaylist.size();
                    for (int i = 0; i < c && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.location;
                            boolean isCurrentItem = audioItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService
                                        .getCacheItem(key);
                                // A preloaded entry keeps its flag only while caching is enabled
                                // and its file exists. A DOWNLOADED entry whose file exists gets
                                // the preloaded flag, and one without a file falls back to NONE.
                                if (cacheItem.preloaded) {
                                    if (!(storageAvailable
                                            && activity.cachedFileExists(key))) {
                                        activity.audioCacheService.setItemFlag(key,
                                                false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (storageAvailable
                                            && activity.cachedFileExists(key)) {
                                        activity.audioCacheService.setItemFlag(key,
                                                true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key,
                                                CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state comes from the CacheItem fetched before the updates
                                // above. With auto download on, a QUEUED item that is downloadable
                                // and not a live stream starts downloading. An entry still marked
                                // PLAYING or STREAMING that is not the track being listened to is
                                // set to STOPPED.
                                CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService
                                                .downloadFile(audioItem.location);
                                    }
                                } else if ((cacheState == CacheState.PLAYING
                                        || cacheState == CacheState.STREAMING)
                                        && !(listen && isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(key,
                                            CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The track being listened to is marked STREAMING or PLAYING according
                            // to isStreaming, or PAUSED, even when it had no cache entry before.
                            if (listen && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(key,
                                                CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key,
                                                CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(key,
                                            CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run: a preloaded entry with its file
                    // is skipped, and other entries that are not DOWNLOADED are skipped; every
                    // entry touched counts as a change.
                    final int c = currentPlaylist.size();
                    for (int i = 0; i < c && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.location;
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService
                                        .getCacheItem(key);
                                if (cacheItem.preloaded) {
                                    if (storageAvailable
                                            && activity.cachedFileExists(key)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(key,
                                            false);
                                } else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable
                                            && activity.cachedFileExists(key)) {
                                        activity.audioCacheService.setItemFlag(key,
                                                true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key,
                                                CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#onCancelled()
         */
        @Override
        protected void onCancelled() {
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground. The list is redrawn only when
            // something changed and the task was not canceled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra, or -1 for none. Whichever
     * of refreshList and onServiceConnected first sees both a list and a service consumes it.
     */
    private int autoPlayTrack = -1;
    private int rotation = -1;

    private AdHolder infoRequest;

    /**
     * Builds the share text for one item. With a title, any of album, artist and year follow in
     * parentheses, comma-separated and in that order. For example, title "Song", album "Live",
     * artist "Band" and no year give "Song (Live, Band)". A remote item also gets a space and its
     * uri. Without a title only the uri is used, and with neither itemText stays empty. A non-empty
     * result passes through the listening_to format.
     */
    private String describeItem(AudioItem audioItem) {
        String itemText = "";
        String title = "";
        String album = "";
        String artist = "";
        String year = "";

        if (audioItem != null) {
            title = audioItem.title;
            // The parentheses are added only when a title exists. With only a year and the title
            // "Song", the result is "Song (year)".
            if (title != null && title.length() > 0) {
                album = audioItem.album;
                artist = audioItem.artist;
                year = audioItem.year;
                boolean hasAlbum = album != null
                        && album.length() > 0;
                boolean hasArtist = artist != null
                        && artist.length() > 0;
                boolean hasYear = year != null
                        && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String infoText = title + " (";
                    if (hasAlbum) {
                        infoText += album;
                        if (hasArtist) {
                            infoText += ", " + artist;
                        }
                        if (hasYear) {
                            infoText += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            infoText += artist;
                            if (hasYear) {
                                infoText += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                infoText += year;
                            }
                        }
                    }
                    infoText += ")";
                    title = infoText;
                }
                boolean isRemote = audioItem.hasWebLocation();
                if (isRemote) {
                    String url = audioItem.location;
                    if (title.length() > 0) {
                        title += " ";
                    }
                    itemText = title + url;
                } else {
                    itemText = title;
                }
            } else {
                String url = audioItem.location;
                if (url != null && url.length() > 0) {
                    itemText = audioItem.location;
                }
            }
        }
        // Only a non-empty text goes through the listening_to format. The share handler checks for
        // the empty result and falls back to the app name.
        return itemText.length() > 0 ? this.getString(R.string.listening_to, itemText) : itemText;
    }

    /**
     * Builds an empty list shell with the folder, automatic expand policy, current modes and the
     * class name as tag, and hands it to the manager through the static holder. The EXPAND intent
     * then carries the resource ids of the files, titles, descriptions and types, plus the shared
     * JSON file name, and asks for a save afterwards. The result arrives as PLAYLIST_EXPANDED or
     * ERROR, and showRefresh keeps progress visible until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.galderia.Audio587666.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio587666_PlaylistManager.class);
        PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
        playlistBuilder.directoryName = "Audio587666/playlist_13";
        playlistBuilder.expandPolicy = ExpandPolicy.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.tag = getClass().getName();
        Playlist playlist = playlistBuilder.build();
        Audio587666_PlaylistManager.setLoadedPlaylist(playlist);
        expandIntent.putExtra(
                "com.galderia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio587666_track_files);
        expandIntent.putExtra(
                "com.galderia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio587666_track_titles);
        expandIntent
                .putExtra(
                        "com.galderia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio587666_track_descriptions);
        expandIntent
                .putExtra(
                        "com.galderia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio587666_track_types);
        expandIntent.putExtra(
                "com.galderia.PlaylistManager.extra.FILENAME",
                "Audio587666_playlist.json");
        expandIntent.putExtra(
                "com.galderia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        showRefresh();
    }

    /**
     * The first call creates the adapter with this activity as all three listeners; later calls
     * only swap in the current list. The saved scroll position is restored next, then any pending
     * autoplay runs.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter audioAdapter = new AudioListAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio587666);
            recyclerView.setAdapter(audioAdapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter)
                    recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();
        boolean listen = false;
        if (playlist != null) {
            if (audioService != null) {
                // A pending track plays only if the service is stopped, or paused on a different
                // list, so a list the user paused is not restarted. For example, autoPlayTrack 4
                // with the service paused on this list only clears the request. With no service
                // yet, the flags stay set for onServiceConnected to use.
                if (autoPlayTrack >= 0) {
                    listen = playlist
                            .isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !listen)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayFirst) {
                    listen = playlist
                            .isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !listen)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Reads the per-activity preferences that saveListState writes. The key "listIndex" defaults
     * to 0, the top of the list.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * The checks run in order: external storage mounted, list present, index valid, item not a
     * live stream, and for TYPE_RINGTONE a device with telephony. Each refusal shows a long toast
     * naming the sound type. When all pass, SetRingtoneService gets the item, the list's audio
     * folder and the RingtoneManager type.
     */
    private void setRingtone(int index, int setMode) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(setMode)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = null;

            if (playlist.isValidIndex(index)) {
                audioItem = playlist.getItem(index);
            } else {
                audioItem = null;
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(setMode)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && setMode == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra(
                        "com.galderia.SetRingtoneService.AUDIO_ITEM",
                        audioItem);
                intent.putExtra(
                        "com.galderia.SetRingtoneService.AUDIO_FOLDER",
                        playlist.audioFolder);
                intent.putExtra(
                        "com.galderia.SetRingtoneService.RINGTONE_TYPE", setMode);
                startService(intent);
            } else {
                Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted; any other value throws
     * IllegalArgumentException. The callers in this class pass only these three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid" + " type: "
                        + String.valueOf(ringtoneType));
            }
        }
        return ringtoneTypeName;
    }

    /**
     * The local current index is set before anything else, so it changes even when the method then
     * returns because there is no item at that position or no service.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter)
                recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }
        if (audioItem == null || audioService == null) {
            return;
        }
        // The service takes this list without autoplay and is told by the PLAY intent which index
        // to start. titleView is cleared so the next setTrackTitle finds the view again.
        audioService.setPlaylist(playlist);
        audioService.playerType = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        intent.putExtra("com.galderia.extra.TRACK_INDEX",
                position);
        startService(intent);
        titleView = null;
        // With no binding yet, the same intent is used to bind, and onServiceConnected redraws
        // later. Otherwise the controls are redrawn at once.
        if (!serviceBound) {
            bindPending = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateServiceState();
        }
    }

    /**
     * maxAge is in milliseconds and is passed to the manager with the LOAD action. The callers
     * pass one day (1000 * 60 * 60 * 24 = 86,400,000) or 0. The answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent(
                "com.galderia.Audio587666.PlaylistManager.action.LOAD",
                null, this, Audio587666_PlaylistManager.class);
        loadIntent
                .putExtra("com.galderia.PlaylistManager.extra.FILENAME",
                        "Audio587666_playlist.json");
        loadIntent
                .putExtra(
                        "com.galderia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
        startService(loadIntent);
    }

    /**
     * ringtoneType is the context-menu id 1, 2 or 3, used unchanged as the permission request
     * code, and itemPosition is the list row. Both are kept in the pending fields so
     * onRequestPermissionsResult and onActivityResult can finish the job later. When the
     * permission is already granted, the id is mapped to its RingtoneManager type and setRingtone
     * runs at once.
     */
    private void requestWritePermission(int ringtoneType, int itemPosition) {
        pendingPermRequest = ringtoneType;
        pendingPermType = itemPosition;
        final int REQUEST_WRITE_STORAGE = ringtoneType;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first; the permission is requested once the user agrees.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog attaches this one listener to both buttons, so
                                // which tells yes from no. Only yes goes on to the system
                                // permission request, using the stored request code.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Yes button clicked
                                        ActivityCompat.requestPermissions(Audio587666.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermRequest = -1;
                                        pendingPermType = -1;
                                        break;
                                    default:
                                        pendingPermRequest = -1;
                                        pendingPermType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                pendingPermRequest = -1;
                                pendingPermType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_WRITE_STORAGE);
            }
        } else {
            switch (REQUEST_WRITE_STORAGE) {
                case 1:
                    setRingtone(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The pending request is cleared once it has been served directly.
            pendingPermRequest = -1;
            pendingPermType = -1;
        }
    }

    private int pendingPermRequest = -1;

    private int pendingPermType = -1;

    /**
     * The same click listener serves both buttons, and the cancel listener covers dismissal by
     * back or by touching outside, so every path ends in either a request or cleared pending
     * values.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onOk,
                                   DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, onOk)
                .setNegativeButton(android.R.string.no, onOk)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    private void setTrackTitle(String text) {
        // The text is recorded even when the view cannot be found, so saved state and the no_track
        // comparisons still see it.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * True for any non-null location other than the last live stream whose metadata fetch failed.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Clears the task and pending item at once so the progress dialog will not start another
     * fetch. The dialog work is posted through the handler created with the activity, so it runs
     * on the activity's main looper whatever thread the task's listener uses.
     */
    private void showTrackInfo(final AudioItem audioItem,
                               final AudioResult result) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(METADATA_DIALOG_ID);
                    String shoutcast = "";
                    // With a result, the stream title is added after a blank line, and the status
                    // lines read online or offline (from a non-zero streamStatus), then current
                    // and unique listeners, peak listeners, maximum listeners and bitrate. Artist,
                    // album and year are cleared so those sections are hidden, and the scroll
                    // position starts at the top.
                    if (result != null && result != AudioResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (result.getStreamTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator
                                    + lineSeparator + result.getStreamTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        shoutcast = getString(result.streamStatus != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline)
                                + lineSeparator;
                        shoutcast = shoutcast
                                + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners)
                                + lineSeparator;
                        shoutcast = shoutcast
                                + getString(R.string.metadata_peak_listeners,
                                result.peakListeners) + lineSeparator;
                        shoutcast = shoutcast
                                + getString(R.string.metadata_max_listeners,
                                result.maxListeners) + lineSeparator;
                        shoutcast = shoutcast
                                + getString(R.string.metadata_bitrate,
                                result.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    // A live stream that gave no result is remembered in lastBadHtml, so the next
                    // request for it skips the fetch.
                    if ((result == null || result == AudioResult.empty())
                            && isNewHtml(audioItem.location)) {
                        lastBadHtml = audioItem.location;
                    }
                }
            });
        }
    }

    /**
     * Context-menu group ids for the playback and offline-cache entries, 11 to 19.
     * AudioCacheHelper adds these entries and onContextItemSelected dispatches on them.
     */
    static final int PLAY_CONTEXT_MENU_GROUP_ID = 14;
    static final int PLAY_NEXT_CONTEXT_MENU_GROUP_ID = 15;
    static final int PAUSE_CONTEXT_MENU_GROUP_ID = 16;
    static final int STOP_CONTEXT_MENU_GROUP_ID = 17;
    static final int RESTART_CONTEXT_MENU_GROUP_ID = 18;
    static final int DOWNLOAD_AND_PLAY_CONTEXT_MENU_GROUP_ID = 11;
    static final int DOWNLOAD_CONTEXT_MENU_GROUP_ID = 12;
    static final int DELETE_CONTEXT_MENU_GROUP_ID = 19;
    static final int CANCEL_CONTEXT_MENU_GROUP_ID = 13;

    /**
     * Group ids 1 to 3 also serve as the permission request codes and pending values in the
     * ringtone flow. The dialog ids belong to a separate id space, so TRACK_INFO_DIALOG_ID sharing
     * the value 2 does not clash with them.
     */
    static final int CONTEXTMENU_RINGTONE_ID = 1;
    static final int CONTEXTMENU_NOTIFICATION_ID = 2;
    static final int CONTEXTMENU_ALARM_ID = 3;
    static final int CONTEXTMENU_SHARE_ID = 4;
    static final int CONTEXTMENU_TRACK_INFO_ID = 6;
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int METADATA_DIALOG_ID = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    TrackInfoTask metadataTask;

    // Builds the analytics event data; nothing is reported from here.
    private void logEvent() {
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        String context = "Audio";
        return context.toLowerCase() + "_event";
    }

    /**
     * Every entry uses its action as group id and the row position as item id, which is how
     * onContextItemSelected recovers both. Track info is offered only when the row has an item,
     * and the ringtone entry only when the device has telephony.
     */
    @Override
    public void onContextMenuCreate(ContextMenu contextMenu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    contextMenu.setHeaderTitle(audioItem.title);
                    contextMenu.add(
                            CONTEXTMENU_TRACK_INFO_ID, position, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    contextMenu
                            .setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (showRingtoneItem && hasTelephony()) {
                    contextMenu
                            .add(CONTEXTMENU_RINGTONE_ID, position, 0,
                                    R.string.audio_context_menu_ringtone);
                }
                if (showNotificationItem) {
                    contextMenu
                            .add(CONTEXTMENU_NOTIFICATION_ID, position, 0,
                                    R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmItem) {
                    contextMenu
                            .add(CONTEXTMENU_ALARM_ID, position, 0,
                                    R.string.audio_context_menu_alarm_sound);
                }
                if (showShareItem) {
                    contextMenu.add(CONTEXTMENU_SHARE_ID, position, 0,
                            R.string.audio_context_menu_share);
                }

                // Offline-cache entries, handled in onContextItemSelected as groups 11 to 19.
                if (cacheBound) {
                    // Cache entries are added only while the cache service is bound. The last
                    // argument is true only when the service plays this list, this row is its
                    // current index and playback is not stopped; isPlayingCurrent also ensures
                    // audioService is non-null before isStopped is called.
                    AudioCacheHelper.addOfflineEntries(contextMenu, position, audioItem, audioCacheService,
                            isPlayingCurrent() && playlist.isCurrentIndex(position) && !audioService.isStopped());
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Do nothing if the content is not what we expect
        if (position < 0) {
            return;
        }
        playTrack(position);
        logEvent();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this list to the service before the PLAY intent, so it also switches the
            // service away from another list. Pause and stop are sent whichever list the service
            // holds.
            if (id == R.id.play) {
                if (audioService != null && playlist != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    // Play hands this list to the service and resumes from its current index.
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.galderia.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.galderia.extra.PLAYER_TYPE",
                            0);
                    startService(playIntent);
                    logEvent();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, it moves to the previous track itself.
                // Otherwise only the local index moves and the rows redraw, with no playback.
                if (isPlayingCurrent()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrent()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        // Same split as previous, with the local move tagged as a MANUAL advance.
                        playlist.next(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between two states, with the toast naming the new state.
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, and back to OFF.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The user is back from the system write-settings screen. If access is now granted and
            // a request is pending, the flow continues to the storage permission step; otherwise
            // the pending request is dropped.
            case WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (pendingPermRequest != -1 && pendingPermType != -1) {
                        requestWritePermission(pendingPermRequest, pendingPermType);
                    }
                } else {
                    pendingPermRequest = -1;
                    pendingPermType = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private int toolbarColor;

    /**
     * Starting tint, replaced by applyThemeColors from onCreate and again when
     * onToolbarSwatchReady delivers a swatch.
     */
    private int accentColor = -536870913;

    private int toolbarAccentColor = -536870913;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * @see com.galderia.AndromoActivity#isDetailActivity()
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Menu items carry the list position as item id and the action as group id, exactly as
        // onContextMenuCreate sets them. An id of -1 or an unknown group goes to super. Every
        // handled group consumes the event, even when it did nothing.
        int position = menuItem.getItemId();
        AudioItem audioItem = null;
        int groupId = menuItem.getGroupId();
        if (position != -1) {
            switch (groupId) {
                case CONTEXTMENU_TRACK_INFO_ID:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(METADATA_DIALOG_ID);
                        }
                    }
                    break;
                case CONTEXTMENU_RINGTONE_ID:
                    // Each sound type takes two steps: system settings access first when
                    // canWriteSettings is false, then the storage permission, and finally
                    // setRingtone.
                    if (showRingtoneItem) {
                        if (canWriteSettings()) {
                            requestWritePermission(CONTEXTMENU_RINGTONE_ID,
                                    position);
                        } else {
                            requestSettingsPermission(CONTEXTMENU_RINGTONE_ID,
                                    position);
                        }
                    }
                    break;
                case CONTEXTMENU_NOTIFICATION_ID:
                    if (showNotificationItem) {
                        if (canWriteSettings()) {
                            requestWritePermission(CONTEXTMENU_NOTIFICATION_ID,
                                    position);
                        } else {
                            requestSettingsPermission(CONTEXTMENU_NOTIFICATION_ID,
                                    position);
                        }
                    }
                    break;
                case CONTEXTMENU_ALARM_ID:
                    if (showAlarmItem) {
                        if (canWriteSettings()) {
                            requestWritePermission(CONTEXTMENU_ALARM_ID,
                                    position);
                        } else {
                            requestSettingsPermission(CONTEXTMENU_ALARM_ID,
                                    position);
                        }
                    }
                    break;
                case CONTEXTMENU_SHARE_ID:
                    // The share text comes from describeItem, and the app name in the listening_to
                    // format is used when the item gives no text at all.
                    if (showShareItem) {
                        Intent intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareString = describeItem(audioItem);
                                if (shareString.length() == 0) {
                                    shareString = getString(
                                            R.string.listening_to,
                                            AppUtils.getAppName(Audio587666.this, currentId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareString);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case PLAY_CONTEXT_MENU_GROUP_ID:
                case PLAY_NEXT_CONTEXT_MENU_GROUP_ID:
                    playTrack(position);
                    logEvent();
                    break;
                case RESTART_CONTEXT_MENU_GROUP_ID:
                    // For the row the service is playing, restarting seeks to 0 and sets the cache
                    // entry's size to 0. For any other row only the size is reset, which needs the
                    // bound cache service. The list is redrawn only when one of these actions ran.
                    if (audioService != null && playlist != null) {
                        boolean restarted = false;
                        boolean listen = playlist
                                .isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (listen) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(
                                        playlist.getLocation(position),
                                        0);
                            }
                            restarted = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(
                                        playlist.getLocation(position),
                                        0);
                                restarted = true;
                            }
                        }
                        if (restarted) {
                            RecyclerView.Adapter adapter = recyclerView
                                    .getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case PAUSE_CONTEXT_MENU_GROUP_ID:
                    // Pause and stop act only when this row is the service's current track in this
                    // same list; for any other row they do nothing but still consume the event.
                    if (audioService != null && playlist != null) {
                        boolean listen = playlist
                                .isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (listen) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case STOP_CONTEXT_MENU_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        boolean listen = playlist
                                .isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (listen) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(
                                    audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // Download-then-play. RequestCodes.next gives each of the two PendingIntents its
                // own request code, so neither replaces the other or an earlier one. The PLAY
                // intent carries the row index, the playlist id, the manager's preferences prefix,
                // the title when present and a pending LOAD intent for this list's saved file, so
                // the service can start the right track once the download completes.
                case DOWNLOAD_AND_PLAY_CONTEXT_MENU_GROUP_ID: {
                    if (playlist == null) {
                        break;
                    }

                    audioItem = playlist.getItem(position);
                    if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                        break;
                    }

                    // Get a unique ID to use for this download
                    int id = RequestCodes.next();

                    // Get a pending intent to run on completion
                    Playlist listener = playlist;
                    String title = audioItem.title;
                    Intent playIntent;

                    playIntent = new Intent("com.galderia.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.galderia.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.galderia.extra.PLAYER_TYPE",
                            0);
                    if (listener != null) {
                        playIntent.putExtra(
                                "com.galderia.extra.PLAYLIST_ID",
                                listener.id);
                    }
                    playIntent.putExtra(
                            "com.galderia.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio587666_PlaylistManager
                                    .getPrefsName());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.galderia.extra.TITLE",
                                title);
                    }
                    Intent loadIntent =
                            Audio587666_PlaylistManager.buildLoadIntent(this,
                                    "Audio587666_playlist.json");
                    playIntent.putExtra("com.galderia.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this,
                                    RequestCodes.next(), loadIntent, 0));

                    PendingIntent pendingIntent =
                            PendingIntent.getService(this, id, playIntent, 0);

                    // Start the download
                    if (pendingIntent != null) {
                        // With a bound cache service the download is queued directly with the
                        // PendingIntent. Otherwise a DOWNLOAD intent with AUTOPLAY true carries
                        // the same PendingIntent to the cache service.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.location, false, true, pendingIntent);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.galderia.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.galderia.extra.FROM_URI",
                                    audioItem.location);
                            cacheIntent.putExtra(
                                    "com.galderia.extra.AUTOPLAY",
                                    true);
                            cacheIntent.putExtra(
                                    "com.galderia.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                            startService(cacheIntent);
                        }
                        logEvent();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
                break;
                case DOWNLOAD_CONTEXT_MENU_GROUP_ID:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        // Plain download follows the same rules as download-and-play but sets no
                        // autoplay; live streams and items that are not downloadable are skipped.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            Intent downloadIntent = null;
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.location);
                            } else {
                                downloadIntent =
                                        new Intent("com.galderia.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.galderia.extra.FROM_URI",
                                        audioItem.location);
                                downloadIntent.putExtra(
                                        "com.galderia.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case CANCEL_CONTEXT_MENU_GROUP_ID:
                    if (playlist != null) {
                        // Canceling needs the bound service, since there is no intent path for it.
                        if (audioCacheService != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.location);
                            }
                        }
                    }
                    break;
                case DELETE_CONTEXT_MENU_GROUP_ID:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            Intent deleteIntent = null;
                            if (audioCacheService != null) {
                                // Deleting works directly through the bound service, or through a
                                // DELETE intent when the cache service is not bound.
                                audioCacheService.deleteCached(audioItem.location);
                            } else {
                                deleteIntent = new Intent("com.galderia.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.galderia.extra.FROM_URI",
                                        audioItem.location);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.galderia.AndromoActivity#onCreate(android
     * .os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls, restores saved state, and then gets the playlist one of three
        // ways: wait for a load the manager already has running, load or expand through the
        // manager, or build the list directly from resource arrays.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up title
        setToolbarTitle(R.string.Audio587666_activity_title);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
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
        ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new
                LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (currentId == -1) {
            currentId = AppUtils.getThemeId(this);
        }

        boolean trackInfoPending;
        // Restores the track-info dialog contents, the refresh flags and the title. A saved
        // pendingItem counts as a pending dialog, which later shortens the playlist load age to 0.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState
                    .getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(
                    "TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString(
                    "TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString(
                    "TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString(
                    "TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                    "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                    "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the activity after
        // rotation does not play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // A load started by an earlier instance is still running, so none is started here. Its
        // broadcast will deliver the list, and the progress is shown if it is expanding.
        if (Audio587666_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio587666_track_types,
                        R.array.Audio587666_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio587666_PlaylistManager
                    .isExpanding(this)) {
                showRefresh();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio587666_track_types,
                    R.array.Audio587666_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The saved list is accepted up to one day old (86,400,000 ms), or with age 0
                // while the track info dialog is showing or pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ?
                        (1000 * 60 * 60 * 24) : 0);
            } else {
                // A list with nothing to expand is built synchronously from the four resource
                // arrays, with the current modes, and shown at once.
                PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
                playlistBuilder.directoryName = "Audio587666/playlist_13";
                PlaylistBuilder loadedBuilder = playlistBuilder.addTracks(
                        this,
                        R.array.Audio587666_track_files,
                        R.array.Audio587666_track_titles,
                        R.array.Audio587666_track_descriptions,
                        R.array.Audio587666_track_types);
                loadedBuilder.expandPolicy = ExpandPolicy.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.tag = getClass().getName();
                playlist = loadedBuilder.build();
                refreshList();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, adLayout);

        final WindowManager windowManager =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Passing -1 takes the accent from the theme until a toolbar swatch arrives.
        applyThemeColors(-1);

    }

    @Override
    protected void onToolbarSwatchReady(int background, int accent) {
        // A background of -1 means no swatch colour, so the control bar keeps its current
        // background. The accent is passed on in either case.
        if (background != -1) {
            toolbarColor = background;
            LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accent);
    }

    /**
     * An accent of -1 takes the primary colour of the toolbar_theme attribute. A theme id of 0
     * means the attribute is missing, and accentColor then keeps its previous value.
     * toolbarAccentColor is the theme's secondary colour, with the accent as the fallback passed
     * in, or simply the accent when there is no theme. Buttons and time labels take the accent and
     * both mode indicators take the toolbar accent; the indicator methods recolour an active mode
     * later.
     */
    private void applyThemeColors(int accent) {
        // Update theme-dependent UI elements
        if (accent == -1) {
            int themeId = ThemeUtils.getThemeResourceId(this,
                    R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            accentColor = accent;
        }

        toolbarAccentColor = accentColor;
        int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarAccentColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.createThemedContext(this, themeId), accentColor);
        }

        // Update play button
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Update pause button
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Update title view
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }

        // Update position view
        TextView positionView = (TextView) findViewById(R.id.time_current);
        if (positionView != null) {
            positionView.setTextColor(accentColor);
        }

        // Update previous button
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Update next button
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Update shuffle indicator
        ImageView shuffleIndicator =
                (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(toolbarAccentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        // Update repeat indicator
        ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(toolbarAccentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        // Update duration view
        TextView durationView = (TextView) findViewById(R.id.time_total);
        if (durationView != null) {
            durationView.setTextColor(accentColor);
        }
    }

    /**
     * Records the pending request, then asks for confirmation. Yes opens the system write-settings
     * screen for this package with WRITE_SETTINGS_REQUEST_CODE, so the flow resumes in
     * onActivityResult. No and cancel drop the pending request.
     */
    private void requestSettingsPermission(int ringtoneType, int itemPosition) {
        pendingPermRequest = ringtoneType;
        pendingPermType = itemPosition;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(
                                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The URI names this package so the settings screen opens on this
                                // app's entry.
                                intent.setData(Uri.parse("package:com.galderia"));
                                startActivityForResult(intent,
                                        WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermRequest = -1;
                                pendingPermType = -1;
                                break;
                            default:
                                pendingPermRequest = -1;
                                pendingPermType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        pendingPermRequest = -1;
                        pendingPermType = -1;
                    }
                }
        );
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs. The framework calls this once per id and calls onPrepareDialog before
        // every showing.
        Dialog dialog;
        ProgressDialog progress;

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children. Both OK and cancel clear
                // showingTrackInfo, which keeps a recreated activity from reopening the dialog.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case METADATA_DIALOG_ID:
                // An indeterminate progress dialog shown while metadata is fetched. Canceling it
                // cancels the task and removes the dialog, so the next showDialog builds it anew
                // and onPrepareDialog starts a fresh fetch.
                progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(METADATA_DIALOG_ID);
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
     * Shows progress by expanding the refresh item's action view. When the menu is not built yet,
     * progressRunning stays true so onCreateOptionsMenu can show it later; when the item exists
     * the flag is cleared.
     */
    private void showRefresh() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressRunning = refreshMenuItem == null;
    }

    private void hideRefresh() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is forced to always show as an action with its icon, or removed when
        // sharing is off. The refresh item is kept only when refreshNeeded is set, and progress
        // requested before the menu existed is shown now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem shareItem = null;

        if (showShareMenuItem) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefresh();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Shows the content ad in the same layout that onCreate used.
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Cancels any metadata fetch and stops blinking. The service reference is dropped here,
        // while the unbinding itself happens in onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        if (progressToggler != null) {
            progressToggler.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String shuffleMode = null;
        String repeatMode = null;
        // The shuffle cases pass a null toast text, so they show no toast. The repeat cases act
        // only when a list exists.
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, shuffleMode);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, shuffleMode);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, repeatMode);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, repeatMode);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, repeatMode);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // Scrolls to the service's current index only when it plays this list and is not
                // stopped; otherwise a toast says there is no current track.
                if (isPlayingCurrent() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can restore it
                // once the new list arrives.
                saveListState();
                expandPlaylist();
                logEvent();
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // When the service has a track, the share text is its now-playing text (unless
                // that reads no_track) plus a space and the item's location if it is on the web,
                // whichever list the service holds. Otherwise the local list's current item is
                // described, and the app name is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasWebLocation()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.location;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = describeItem(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppUtils.getAppName(Audio587666.this, currentId));
                }
                {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so restoreListIndex can scroll back to it.
        saveListState();
        retainingConfig = false;
    }

    /**
     * Saves the first completely visible row, or 0 when no row is fully visible, together with the
     * list's player state name and current index, using a synchronous commit.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                // No fully visible row, so remember the top
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState
                                .name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the track info dialog, each of the artist, album, year, stream and description
        // sections has a heading, a line and a text. All three are shown when the stored text is
        // non-empty and set to GONE otherwise. The title falls back to track_has_no_title.
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                String titleText = "";
                TextView titleTextView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText = trackInfoTitle;
                    } else {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(titleText);
                }

                View artistHeading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLine = trackInfoView
                        .findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLine = trackInfoView
                        .findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView
                        .findViewById(R.id.year_heading);
                View yearLine = trackInfoView
                        .findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the current layout work, when the
                        // description text has been set; it restores the value saved in
                        // onSaveInstanceState.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == METADATA_DIALOG_ID) {
            // For the metadata dialog, the fetch is chosen by item type. Non-stream items use
            // FileInfoTask unless they are assets, which are opened from the assets folder with
            // the list's audio folder as prefix. A live stream is fetched only if it is not the
            // last one that failed; otherwise the dialog appears at once with an empty result.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (!item.type.isLiveStream()) {
                    this.pendingItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(AudioResult result) {
                            showTrackInfo(item, result);
                        }
                    };
                    if (!item.isAsset()) {
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        this.metadataTask = fileTask;
                        fileTask.execute(item.location);
                    } else {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        this.metadataTask = assetTask;
                        try {
                            String fileName = item.location;
                            String assetPath = fileName;
                            String folder = playlist != null ? playlist.audioFolder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + fileName;
                            }
                            assetTask.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            // When the asset cannot be opened, the request is dropped and removal
                            // of the progress dialog is posted, so it happens after this prepare
                            // call returns.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(METADATA_DIALOG_ID);
                                    }
                                });
                            }
                        }
                    }
                } else {
                    if (isNewHtml(item.location)) {
                        this.pendingItem = item;
                        TrackInfoTask.Listener listener =
                                new TrackInfoTask.Listener() {
                                    @Override
                                    public void onTrackInfo(AudioResult result) {
                                        showTrackInfo(item, result);
                                    }
                                };
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        metadataTask = streamTask;
                        streamTask.execute(item.location);
                    } else {
                        showTrackInfo(item, AudioResult.empty());
                    }
                }
            } else {
                // No pending item, for example after a cancel, so the progress dialog is removed
                // through the same posted step.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(METADATA_DIALOG_ID);
                        }
                    });
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current modes each time the menu opens, so
        // they follow changes made through the indicator buttons.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleModeSubMenu = shuffleMode.getSubMenu();
            if (shuffleModeSubMenu != null) {
                int shuffleResId = R.id.shuffle_mode_on;
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    shuffleResId = R.id.shuffle_mode_off;
                }
                MenuItem shuffle = shuffleModeSubMenu.findItem(shuffleResId);
                if (shuffle != null) {
                    shuffle.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatModeSubMenu = repeatMode.getSubMenu();
            if (repeatModeSubMenu != null) {
                int repeatResId = R.id.repeat_mode_off;
                RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case ALL_TRACKS:
                        repeatResId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatResId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        repeatResId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = repeatModeSubMenu.findItem(repeatResId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.app.Activity#onRequestPermissionsResult(int, java.lang.String[],
     * int[])
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The request codes 1 to 3 come from requestWritePermission and map to ringtone,
        // notification and alarm. pendingPermType holds the list row. An empty or denied result
        // does nothing, and the pending values are cleared for every code, including ones passed
        // to super.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermType,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermRequest = -1;
        pendingPermType = -1;
    }

    /**
     * @see android.app.Activity#onRestart()
     */
    @Override
    protected void onRestart() {
        // For expandable lists only, ads are reset and the manager's stored status decides the
        // next step. EXPANDED expands again, SAVED reloads with the one-day limit, and any other
        // status does nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus playlistStatus = Audio587666_PlaylistManager
                    .readStatus(Audio587666.this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    /**
     * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onRetainCustomNonConfigurationInstance()
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The dialog's scroll position is read from the live view only while the track info dialog
        // is showing; otherwise no scroll value is written and onCreate restores 0.
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo",
                    this.pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo",
                this.showingTrackInfo);
        if (this.showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView
                    .findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast",
                trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",
                trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                progressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart() {
        // Binds the audio service with the START action unless it is already bound or a bind is
        // pending, and binds the cache service once per start. The three local receivers are
        // registered only when their fields are null, and onStop clears them. updateServiceState
        // then draws whatever is known; before the connection arrives this shows no track.
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!bindPending) {
                bindPending = true;
                Intent bindIntent = new Intent(
                        "com.galderia.audio.action.START",
                        null, this, AudioService.class);
                bindIntent.putExtra("com.galderia.extra.PLAYER_TYPE",
                        0);
                bindService(bindIntent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.galderia.broadcast.STATE_CHANGED");
            filter.addAction("com.galderia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galderia.broadcast.POSITION_CHANGED");
            filter.addAction("com.galderia.broadcast.TRACK_CHANGED");
            filter.addAction("com.galderia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new
                    AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.galderia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galderia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.galderia.Audio587666.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galderia.Audio587666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galderia.Audio587666.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galderia.Audio587666.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galderia.Audio587666.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateServiceState();
    }

    /**
     * @see android.app.Activity#onStop()
     */
    @Override
    public void onStop() {
        // Saves an expandable list unless the manager reports it is busy, then cancels the cache
        // task and unbinds both services. The flags are reset so the next onStart binds again. The
        // receivers are unregistered, and titleView and seekBar are cleared so they are found
        // again and the progress loop stops.
        super.onStop();
        if (playlistExpandable) {
            boolean playlistIsSaving = Audio587666_PlaylistManager
                    .isBusy(this);
            if (!playlistIsSaving) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        if (serviceBound || bindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;

        hideRefresh();

    }

    /* (non-Javadoc)
     * @see com.galderia.AndromoActivity#onUserLeaveHint()
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /* (non-Javadoc)
     * @see com.galderia.AndromoActivity#setContentView()
     */
    @Override
    protected void setContentView() {
        // The base activity calls this hook to install the layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.galderia.AndromoActivity#getActivityTitleForAnalytics()
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title string is the name used for analytics.
        return getString(R.string.Audio587666_activity_title);
    }

    /* (non-Javadoc)
     * @see com.galderia.AndromoActivity#getActivityTypeForAnalytics()
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

}
