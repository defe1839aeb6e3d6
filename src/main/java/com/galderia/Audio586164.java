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
 * The activity acts as the transport-button click listener and as the adapter's row-click and
 * context-menu listener, which is why updatePlaylistView passes this for all three adapter
 * listener arguments.
 */
public class Audio586164 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * this activity with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * A value of -1 means the theme has not been resolved yet; onCreate fills it from
     * AppUtils.getThemeId, and the share actions use it to look up the app name for the fallback
     * message.
     */
    int themeRes = -1;
    /**
     * Holds the request code (1 ringtone, 2 notification, 3 alarm) of a set-as action that is
     * waiting for a permission answer; -1 means nothing is pending. Every accept, decline, cancel
     * or result path resets it to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist position that goes with pendingRequestCode; onRequestPermissionsResult
     * passes it to setAsRingtone, so it must be set before any permission request is made.
     */
    private int pendingTrackIndex = -1;
    /**
     * Replaced in onStart by the player type stored in PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Holds the last text passed to setTrackTitle, even when the title view is missing.
     * updateControls and the broadcast receiver compare it to the no_track string to decide
     * whether the title may be overwritten. It is also saved across recreation.
     */
    private String statusText;
    /**
     * Holds the toolbar swatch color from onToolbarSwatchReady; the controls bar background is
     * painted with it.
     */
    private int toolbarColor;
    /**
     * A single Toast is created lazily and reused, so a new message replaces the visible text
     * instead of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Starting value, replaced by applyTheme in onCreate and again when the toolbar swatch
     * arrives. Play, pause, previous and next icons, the title and time labels, and active shuffle
     * and repeat indicators use it.
     */
    private int accentColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators. applyTheme first copies accentColor into it
     * and then derives it from the toolbar theme when one is found.
     */
    private int secondaryColor = -536870913;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop; playTrack
     * uses it to decide between binding and a plain controls refresh.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives. It stops onStart from
     * binding twice and tells onStop that an unbind is owed even if the service never connected.
     */
    private boolean serviceBindRequested = false;

    /**
     * The playback service reference taken from the binder. It is null before connection and after
     * onDestroy, so most callers check it first.
     */
    private AudioService audioService;
    /**
     * The cache service reference, set in cacheConnection. Download and delete actions fall back
     * to sending intents when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Same pattern as serviceBound, for the cache service.
     */
    private boolean cacheBound;
    /**
     * Same pattern as serviceBindRequested, for the cache service; onStop clears it together with
     * cacheBound.
     */
    private boolean cacheBindRequested;
    private AudioCacheHelper cacheHelper;

    /**
     * The three receivers are created and registered in onStart and nulled in onStop; the null
     * checks there keep a second onStart from registering duplicates.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcasts only reach receivers inside this process, and both the services and the
     * playlist manager talk to this screen through this manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Started on each cache-service connection and cancelled in onStop, so at most one sync is
     * tracked at a time.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The inflated body of dialog 2, kept so onPrepareDialog can refill its text views and
     * onSaveInstanceState can read the scroll offset.
     */
    private View trackInfoView;
    /**
     * The scroll offset of the description in dialog 2. It is saved only while the dialog is
     * showing and is applied after layout through a posted scrollTo.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Stream status and listener text built by showTrackInfo. An empty string hides that section
     * of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is on screen. The OK button and cancel clear it, and onCreate uses it to
     * choose a zero max age when reloading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * The item whose details are being fetched. Dialog 3 reads it in onPrepareDialog to start a
     * task, and it is saved as a parcelable so a recreated activity restarts the fetch.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running fetch task. It is cancelled when dialog 3 is cancelled or the activity is
     * destroyed, and nulled by showTrackInfo once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The location of the last live stream whose query came back empty. When dialog 3 is prepared
     * for that same location, onPrepareDialog shows an empty result straight away instead of
     * starting a new StreamInfoTask.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources describe a playlist that the PlaylistManager service must
     * expand. It decides between loading and building in onCreate, saving in onStop, and reloading
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit autoPlayTrack is set, the first track (index 0) is played once
     * both a playlist and the service are present. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set when a non-configuration instance is retained and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Each of these flags gates both adding a context-menu entry and acting on it in
     * onContextItemSelected, so turning one off also blocks a stale menu item.
     */
    private boolean showRingtone = true;
    private boolean showNotification = true;
    private boolean showAlarm = true;
    private boolean showShare = true;

    /**
     * Controls whether the share action stays in the options menu; when false, onCreateOptionsMenu
     * removes it.
     */
    private boolean showShareMenu = true;

    /**
     * Null until it is built in onCreate or delivered by the playlist manager. Load and expand
     * broadcasts replace it wholesale, and on service connection it may become the service's own
     * instance so both share one current index.
     */
    private Playlist playlist;

    /**
     * Flipped on every blink tick, so the time label alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the looper of the thread that constructs the activity. Track-info results and
     * dialog removal are posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * The tick toggles the current-time label. It is started when playback is paused and stopped
     * by stopBlinking, which also forces the label visible again.
     */
    private BlinkHelper blinkHelper =
            new BlinkHelper(
                    new Runnable() {
                        @Override
                        public final void run() {
                            // The label is looked up lazily by setCurrentTimeText, so a tick that
                            // runs before that lookup does nothing.
                            if (currentTimeView != null) {
                                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                                blinkVisible = !blinkVisible;
                            }
                        }
                    });

    /**
     * Created in onCreate from R.id.recycler; several methods dereference it without a null check
     * and rely on that ordering.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The display rotation recorded at creation.
     */
    private int rotation = -1;

    /**
     * Records a spinner request made while the refresh menu item did not exist yet.
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh action belongs in the options menu; it is set when the playlist is
     * expandable.
     */
    private boolean needsRefresh;
    /**
     * The refresh menu item, or null when the menu has not been created or the item was removed;
     * the spinner methods check it.
     */
    private MenuItem refreshItem;

    /**
     * The track index from the launch intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed once, on connection or on the first playlist view update.
     */
    private int autoPlayTrack = -1;

    /**
     * The seek bar is re-found on each updateControls call and cleared in onStop.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Reconciles the screen with the playback service once it binds: it refreshes the controls,
     * restores blinking, merges playlists, runs any pending auto-play and redraws the mode
     * indicators.
     */
    private ServiceConnection playerConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName className, IBinder binder) {
                    // The binder exposes the service through serviceReference; the object it
                    // returns is cast to AudioService.
                    audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                    serviceBound = true;

                    // Refreshes the controls right away, so the seek bar, times and title show the
                    // service's state before the playlists are merged.
                    updateControls();

                    if (audioService != null) {
                        // A paused session for this same playlist resumes the blinking time label
                        // that was lost when the activity went away.
                        if (isCurrentPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkHelper != null) {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }

                    // There are two cases. If the service has no tracks it takes this activity's
                    // list. If it already holds the same list, the activity adopts the service's
                    // instance so the adapter and the player share one current index and state.
                    if (playlist != null && audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();

                        // An empty service receives this list with auto-play off, so a fresh bind
                        // never starts playback by itself.
                        if (servicePlaylist == null || servicePlaylist.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                        } else if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }

                        // The launch intent's track takes priority over the generic pending flag,
                        // and both are cleared so the same request is not replayed on a later
                        // reconnection.
                        if (autoPlayTrack >= 0) {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        } else if (autoPlayPending) {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }

                    // The getters prefer the stored preferences, so the indicators reflect saved
                    // modes rather than whatever the service list carries.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                }

                @Override
                public final void onServiceDisconnected(ComponentName arg0) {
                    // Only the flag is reset; audioService keeps its reference until onDestroy or
                    // the next connection.
                    serviceBound = false;
                }
            };

    /**
     * When the cache service binds, its file names are set and a CacheSyncTask is started to match
     * cache entries with files on disk and with the player state.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName className, IBinder binder) {
                    // Obtained from the binder in the same way as the playback service.
                    cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                    cacheBound = true;

                    // The file names are set before the sync task starts, because that task reads
                    // cache item states through this service.
                    cacheService.setCurrentFile("audio_cache.dat");
                    cacheService.loadAndMergeDelete("Audio586164_cache.dat");
                    // The task is not a static-free inner access path; it reads playlist and both
                    // services from the activity reference it is given here.
                    cacheSyncTask = new CacheSyncTask();
                    cacheSyncTask.activity = Audio586164.this;
                    cacheSyncTask.execute();
                }

                @Override
                public final void onServiceDisconnected(ComponentName arg0) {
                    // cacheHelper is dropped along with the bound flag.
                    cacheBound = false;
                    cacheHelper = null;
                }
            };

    /**
     * Ticks once a second to move the seek bar and current-time label. It reposts itself only
     * while the service reports playing, so the ticks end on pause or stop until updateControls
     * posts it again.
     */
    private Runnable progressRunnable =
            new Runnable() {
                @Override
                public final void run() {
                    if (audioService != null) {
                        if (seekBar != null) {
                            // The position comes straight from the service in the same units the
                            // seek bar maximum was set from, namely getDuration.
                            int position = audioService.getCurrentPosition();

                            // A position of -1 means the service has no position; the label then
                            // falls back to "0:00".
                            if (position != -1) {
                                seekBar.setProgress(position);
                                setCurrentTimeText(TimeFormat.format(position));
                            } else {
                                seekBar.setProgress(position);
                                setCurrentTimeText("0" + ":" + "00");
                            }

                            if (audioService.isPlaying()) {
                                seekBar.postDelayed(progressRunnable, 1000);
                            }
                        }
                    }
                }
            };

    /**
     * Builds the sharing text for an item. The title is followed by a parenthesised list of album,
     * artist and year with ", " between the non-empty ones, and the web location is appended after
     * a space. Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". An
     * item without a title is described by its location alone, and a null item gives "" so callers
     * can substitute the app name.
     */
    private String describeItem(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;
            // A missing or empty title switches to the location-only branch below.
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesis is added only when at least one of album, artist or year is
                // non-empty. An item with only a title keeps the bare title.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    // Album comes first, then artist and year as available. With only artist and
                    // year the result is "Title (Artist, Year)".
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                description = title;

                // The location is appended only in the titled branch, and only for items that
                // report a web location.
                if (item.hasWebLocation()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += item.location;
                }
            } else {
                // In the untitled branch the location is used whatever its type, and an empty
                // location leaves the description empty.
                String uri = item.location;

                if (uri != null && uri.length() > 0) {
                    description = item.location;
                }
            }
        }

        // A non-empty result is wrapped in the listening_to format; an empty one stays empty.
        return description.length() > 0 ? getString(R.string.listening_to, description) : description;
    }


    /**
     * Runs a set-as action once storage write permission is held, or starts a request for it.
     * Request codes 1, 2 and 3 map to ringtone, notification and alarm. The pending fields are
     * stored first, because onRequestPermissionsResult reads the track index from them rather than
     * from its own arguments.
     */
    private void handleStoragePermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // On a grant the switch below runs at once; otherwise the answer arrives later through
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the request waits behind a yes/no dialog and
            // uses the stored pendingRequestCode once the user agrees.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The code sent with the request is the stored pending
                                        // code, which onRequestPermissionsResult switches on.
                                        ActivityCompat.requestPermissions(
                                                Audio586164.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending pair, so a stray result
                                        // later cannot act on an old track index.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                // Dismissing the dialog by back or by touching outside it clears
                                // the pair in the same way as declining.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Without a rationale the system dialog is requested directly with the caller's
                // code.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes other than 1 to 3 do nothing here, but the pending pair is still cleared
            // below.
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the Audio586164_PlaylistManager service to load the playlist saved in
     * Audio586164_playlist.json. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, not as a return value.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent =
                new Intent(
                        "com.galderia.Audio586164.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio586164_PlaylistManager.class);

        intent.putExtra("com.galderia.PlaylistManager.extra.FILENAME",
                "Audio586164_playlist.json");
        // The caller's age limit is passed through unchanged. onCreate passes 0 when a track-info
        // dialog was showing or a fetch was pending at recreation, and 86,400,000 ms (24 hours)
        // otherwise.
        intent.putExtra("com.galderia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);

        startService(intent);
    }

    /**
     * The listener for every info task. It clears the task bookkeeping, then on the handler's
     * thread removes the progress dialog, fills the dialog-2 fields from the item and result, and
     * shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final AudioResult result) {
        // The task fields are cleared before posting, so a save that happens in between does not
        // persist a finished fetch as still pending.
        trackInfoTask = null;
        gettingTrackInfo = null;

        // The UI work is posted, so this method may be called from a task callback and still touch
        // dialogs on the handler's looper.
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            // Removing rather than dismissing the managed progress dialog makes
                            // the next showDialog(3) build it again and run onPrepareDialog
                            // afresh.
                            removeDialog(3);

                            String shoutcast = "";

                            // Results are compared by identity with AudioResult.empty(), so only
                            // the shared empty instance or null counts as "no data".
                            if (result != null && result != AudioResult.empty()) {
                                String lineSeparator = System.getProperty("line.separator");
                                // A non-empty stream title goes below the item title after a blank
                                // line. For example, "Radio" with stream title "Live Set" becomes
                                // "Radio", an empty line, then "Live Set".
                                trackInfoTitle =
                                        result.getStreamTitle().length() > 0
                                                ? item.title + lineSeparator + lineSeparator + result.getStreamTitle()
                                                : item.title;

                                // A non-zero streamStatus selects the online string. The current
                                // and unique listener counts, peak, maximum and bitrate each
                                // follow on their own line.
                                shoutcast = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                                shoutcast += lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                                shoutcast += lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners);
                                shoutcast += lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners);
                                shoutcast += lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
                            } else {
                                trackInfoTitle = item.title;
                            }

                            trackInfoShoutcast = shoutcast;
                            // Artist, album and year are always blank here, so onPrepareDialog
                            // hides those three sections for every fetched item.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;

                            // Each newly fetched item opens dialog 2 scrolled to the top.
                            trackInfoScrollY = 0;

                            // The flag is set before showDialog, so onPrepareDialog fills the view
                            // with the values above.
                            showingTrackInfo = true;
                            showDialog(2);

                            // A live stream that returned nothing has its location remembered, so
                            // asking again for the same stream skips the network query and shows
                            // the empty result immediately.
                            if (item.type.isLiveStream()
                                    && (result == null || result == AudioResult.empty())
                                    && differsFromLastHtml(item.location)) {
                                lastBadHtml = item.location;
                            }
                        }
                    });
        }
    }

    // Keeps the service's playlist in step with a freshly loaded one, carrying over the current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new list. A service with no list simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.prepare();

                // When the service list no longer matches the activity's old list, it is updated
                // only if it is the same as the new list; otherwise the early return leaves the
                // service playing its own list.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service list's index is kept if it still points at the item the service
                    // is actually playing.
                    int currentIndex = serviceList.getCurrentIndex();

                    // If the index is -1 or points at a different item, the playing item is
                    // searched for in the new list, first as an item and then by location. With no
                    // playing item the index stays -1.
                    if (currentIndex == -1
                            || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            // Example: the service plays item X at index 5, but X is at index 3 in
                            // the freshly loaded list, so 3 becomes the new current index.
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.location);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index that is not valid in the new list, including -1, leaves the new
                    // list's current index as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The playback state is copied even when the lists matched, so the adapter can
                // show the service's state on the new list.
                newPlaylist.playerState = audioService.getState();
            }

            // The service always ends up holding the new list, with player type 0.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, redraws the
     * indicator, persists the mode under PLAYLIST_MODE in the shared preferences, and shows a
     * toast only when the message is non-empty (the options menu passes null).
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Only SHUFFLE reorders; switching to SEQUENTIAL just changes the mode field on the
            // list.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when its order differs from the activity's
                // freshly shuffled list, or when there is no activity list, so it is not shuffled
                // a second time.
                boolean isDifferentList = playlist != null ? !serviceList.hasSameOrder(playlist) : true;

                if (isDifferentList) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Persisting the mode means getShuffleMode returns it on later reads, ahead of any value
        // carried by a playlist.
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // The enum name is stored, and loadShuffleMode turns it back with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Tints the shuffle button for a mode. SEQUENTIAL gets the shuffle icon with the secondary
     * tint, SHUFFLE keeps the current icon with the accent tint, and any other value gets the icon
     * with the secondary tint through an early return. A missing button is ignored.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes a repeat mode to the service and to the activity's list, redraws the indicator,
     * stores the mode under REPEAT_MODE and shows the message when it is non-empty. The service is
     * updated even when the activity has no playlist yet.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
                // Saved as the enum name, which loadRepeatMode reads back with valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Picks the repeat icon and tint. OFF uses the plain repeat icon with the secondary tint,
     * ONE_TRACK uses the repeat-one icon with the accent tint, and ALL_TRACKS uses the plain icon
     * with the accent tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows a yes/no dialog. Both buttons share one click listener, which tells them apart by the
     * which argument, and the cancel listener handles back presses and outside touches.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onClick,
            DialogInterface.OnCancelListener onCancel) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message).setPositiveButton(android.R.string.yes, onClick).setNegativeButton(android.R.string.no, onClick).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Shows either the play or the pause button, never both.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only when the activity's list is the service's list, so playback of
        // another list still shows the play button here.
        playing = playing && isCurrentPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false for a null location, so a null location never starts a stream query and is
     * never remembered.
     */
    private boolean differsFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Parks the action and track, then asks the user to open the system write-settings screen for
     * this package. The screen returns with request code 50 to onActivityResult, which continues
     * with handleStoragePermission if the permission was granted.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ACTION_MANAGE_WRITE_SETTINGS needs a package URI to open the
                                // toggle for this app directly.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.galderia"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing clears the pending pair, so
                                // onActivityResult has nothing to resume.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Shows a short toast; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and then reused through setText.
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
     * Recomputes the accent and secondary colors and tints the music controls. A value of -1
     * derives the accent from the toolbar theme's primary color; any other value is used directly.
     * If no toolbar theme is found with -1, the accent keeps its previous value.
     */
    private void applyTheme(int defaultColor) {
        if (defaultColor == -1) {
            int resId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                Context themedContext = ThemeUtils.createThemedContext(this, resId);
                accentColor = ThemeUtils.getPrimaryColor(themedContext);
            }
        } else {
            accentColor = defaultColor;
        }

        // Secondary starts equal to the accent and is replaced only when a toolbar theme exists,
        // so with no theme both indicators and buttons share one color.
        secondaryColor = accentColor;

        int resId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            Context themedContext = ThemeUtils.createThemedContext(this, resId);
            secondaryColor = ThemeUtils.getSecondaryColor(themedContext, accentColor);
        }

        // Each control is looked up again rather than taken from the cached fields, so the tint
        // also applies before those fields are set.
        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackLabel = (TextView) findViewById(R.id.track_title);

        if (trackLabel != null) {
            trackLabel.setTextColor(accentColor);
        }

        TextView currentTimeLabel = (TextView) findViewById(R.id.time_current);

        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(accentColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeLabel = (TextView) findViewById(R.id.time_total);

        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(accentColor);
        }
    }

    /**
     * Validates one playlist position and starts SetRingtoneService to install it as the given
     * sound type. The checks run in order: external storage mounted, playlist present, index valid
     * and item found, not a live stream, and the device has telephony unless the type is not a
     * ringtone. Each failure shows its own long toast instead.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        // Storage is checked first, so with no mounted storage even a missing playlist reports the
        // storage message.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                // An out-of-range position leaves the item null and gives the could-not-get-item
                // toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // getTypeName puts the sound type into the message. Example: an alarm on a
                    // live stream shows unable_to_set_live_stream with the alarm name.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // isPhoneDevice is also true when no TelephonyManager is available.
                    boolean isPhone = isPhoneDevice();

                    // Notification and alarm sounds are allowed on any device. Only the ringtone
                    // type requires telephony and otherwise gets the wifi toast.
                    if (isPhone || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // The item, the playlist's audio folder and the type travel as extras. The
                        // outcome is broadcast as RINGTONE_SET or ERROR to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galderia.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra(
                                "com.galderia.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.galderia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(
                                this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(
                            this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the total-time label, looking the view up on first use and doing nothing if the layout
     * has none.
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
     * Starts playback of one row. It marks the index as current, hands the whole list to the
     * service with auto-play off, sends the play action with TRACK_INDEX, then either binds (the
     * connection callback refreshes the UI) or refreshes the controls directly.
     */
    private void playTrack(int position) {
        // The index is set even when the service is missing, so the adapter can still highlight
        // the chosen row.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is taken from the adapter, not from the playlist. A missing adapter or item
        // means nothing is sent.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoPlay(false);

                Intent intent =
                        new Intent(
                                audioService.getPlayAction(), null, this, audioService.getClass());

                // The index is the adapter position.
                intent.putExtra("com.galderia.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the cached title view makes updateControls treat the title as stale and
                // refill it from the service's now-playing text.
                trackTitleView = null;

                // The play intent also serves as the bind intent when no binding exists yet.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Returns the user-facing name of a RingtoneManager type. Only the ringtone, notification and
     * alarm constants are accepted; anything else throws IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    /**
     * Updates the title label and always records the text in statusText, even when the view cannot
     * be found.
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
     * Asks the PlaylistManager service to rebuild the playlist from the track resource arrays and
     * save it afterwards. The result arrives as PLAYLIST_EXPANDED, which stops the spinner started
     * here.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent(
                        "com.galderia.Audio586164.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio586164_PlaylistManager.class);

        // The manager is seeded through its static hand-off with a playlist built without tracks,
        // carrying the folder, expand policy, current modes and this class's name as tag.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        // This directory name must match the one used when building in onCreate, so both lists
        // point at the same asset folder.
        builder.directoryName = "Audio586164/playlist_9";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.tag = getClass().getName();

        Audio586164_PlaylistManager.setLoadedPlaylist(builder.build());

        // Only resource IDs are sent; the manager reads the files, titles, descriptions and types
        // arrays itself.
        intent.putExtra(
                "com.galderia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio586164_track_files);

        intent.putExtra(
                "com.galderia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio586164_track_titles);

        intent.putExtra(
                "com.galderia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio586164_track_descriptions);

        intent.putExtra(
                "com.galderia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio586164_track_types);

        intent.putExtra("com.galderia.PlaylistManager.extra.FILENAME",
                "Audio586164_playlist.json");
        // Asks the manager to write Audio586164_playlist.json after expanding, so onRestart's
        // SAVED or EXPANDED status check has a file to work from.
        intent.putExtra("com.galderia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // If the menu does not exist yet, the spinner request is remembered and replayed in
        // onCreateOptionsMenu.
        startRefreshSpinner();
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use, restores the
     * saved scroll position and then runs any pending auto-play.
     */
    private void updatePlaylistView() {
        if (recyclerView != null) {
            // The adapter is created once with this activity as its listeners. Later calls only
            // swap the list, so row click and menu wiring stay the same.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new AudioListAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio586164));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restoring after the adapter has the list lets the scroll target exist.
            restoreScrollPosition();

            // Auto-play runs only when both the list and the service are present; otherwise the
            // request stays pending for onServiceConnected.
            if (playlist != null && audioService != null) {
                // An explicit launch track is consumed here whether or not it actually started, so
                // it cannot fire twice.
                if (autoPlayTrack >= 0) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());

                    // Playback starts when the service is stopped, or when it is paused on a
                    // different playlist.
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                        playTrack(0);
                    }
                } else {
                    // With no auto-play request the method returns early, leaving autoPlayPending
                    // untouched.
                    return;
                }

                // Reached after either auto-play branch, so the generic pending flag is cleared
                // too.
                autoPlayPending = false;
            }
        }
    }

    /**
     * Shared preferences under one fixed name hold the repeat and shuffle modes. Scroll state
     * instead uses getPreferences, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galderia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolves the repeat mode from stored preferences first, then the activity's list, then the
     * service, and finally OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode returns OFF when the key is absent, so the fallbacks below run only when
        // no preferences object is returned.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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

    /**
     * Same resolution order as getRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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
     * Reads the stored repeat mode name, defaulting to OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a name that is not an enum constant; the
            // stored names come only from setRepeatMode.
            repeatMode =
                    Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * Reads the stored shuffle mode name, defaulting to SEQUENTIAL; valueOf throws on an unknown
     * name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the saved first-visible row, defaulting to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int scrollIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row in the activity's own preferences, along with the
     * playlist's player state and current index when a list exists.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Returns -1 when no row is fully visible, for example with an empty list or a row
            // taller than the screen; that is stored as 0.
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (scrollIndex == -1) {
                scrollIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", scrollIndex);

                    if (playlist != null) {
                        // The state is stored as its enum name.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's list is the same as the activity's list. It does not check whether
     * audio is actually playing, so a stopped service with this list still counts.
     */
    private boolean isCurrentPlaying() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so the check passes there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * A device counts as a phone unless it reports PHONE_TYPE_NONE; a missing TelephonyManager is
     * treated as a phone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return manager == null
                || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares the external storage state string with MEDIA_MOUNTED; read-only and unmounted
     * states fail.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the refresh progress by expanding the refresh item's action view. Without the item,
     * the request is recorded in refreshAnimating so onCreateOptionsMenu can start it once the
     * menu exists.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            // The pending flag is set only when there is no item to expand.
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the refresh action view when present and always clears any pending request, so a
     * later menu rebuild does not restart it.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshAnimating = false;
    }

    /**
     * Brings every control in line with the service. When the service plays this list, the seek
     * bar is enabled and sized, the title, position and duration are filled in, ticking resumes
     * and the seek listener is installed. Otherwise everything is reset to the idle look with the
     * no_track title.
     */
    private void updateControls() {
        // The seek bar is looked up again each time, since onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Controls are live only when the service is bound and holds this activity's list.
            if (audioService != null && isCurrentPlaying()) {
                seekBar.setEnabled(true);

                // Without a loaded track the bar stays enabled at 0, and the labels and title keep
                // their previous text.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is refilled only when the view was not cached, no status exists,
                    // or the status still says no_track, so an error message or broadcast text is
                    // not overwritten.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // The position fills both the bar and the label; -1 means unknown and shows 0
                    // and "0:00".
                    int position = audioService.getCurrentPosition();
                    String currentTimeText = "";

                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0" + ":" + "00";
                    }

                    setCurrentTimeText(currentTimeText);

                    // A duration of -1 is shown as "0:00".
                    int duration = audioService.getDuration();
                    String totalTimeText = "";

                    if (duration != -1) {
                        totalTimeText = TimeFormat.format(duration);
                    } else {
                        totalTimeText = "0" + ":" + "00";
                    }

                    setTotalTimeText(totalTimeText);

                    // Ticking resumes only during playback; progressRunnable then keeps itself
                    // going.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek the service, and only while it holds this list. The label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isCurrentPlaying()) {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTimeText(TimeFormat.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                // The buttons reflect the service's current playing flag.
                boolean playing = audioService.isPlaying();

                updatePlayPauseButtons(playing);
            } else {
                // In the idle state the bar is disabled so the user cannot drag it.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0" + ":" + "00");
                setTotalTimeText("0" + ":" + "00");

                // The title is set to no_track, which later lets updateControls replace it with
                // real now-playing text.
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // The rows are redrawn so no row stays highlighted as playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current list to the manager through its static slot and asks it to write
     * Audio586164_playlist.json. The PLAYLIST_SAVED reply is received but needs no action.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent(
                        "com.galderia.Audio586164.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio586164_PlaylistManager.class);

        intent.putExtra("com.galderia.PlaylistManager.extra.FILENAME",
                "Audio586164_playlist.json");
        // The playlist must be placed in the slot before the intent is sent, because the manager
        // reads it from there.
        Audio586164_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Stops the blink and forces the time label visible, so a tick does not leave it hidden. It
     * does nothing until the label has been found.
     */
    private void stopBlinking() {
        if (blinkHelper != null) {
            if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A row tap plays that row.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1 for a row that is being
        // removed, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();

    }

    @Override
    public final void onContextMenuCreate(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                // The item title heads the menu, and track info is offered only when the item
                // exists.
                menu.setHeaderTitle(item.title);
                menu.add(
                        6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on phone-capable devices, matching the check in
            // setAsRingtone.
            if (showRingtone && isPhoneDevice()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (showNotification) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarm) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (showShare) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }

            // Offline-cache entries, handled in onContextItemSelected as groups 11 to 19.
            if (cacheBound) {
                AudioCacheHelper.addOfflineEntries(menu, position, item, cacheService,
                        isCurrentPlaying() && playlist.isCurrentIndex(position) && !audioService.isStopped());
            }
        }
    }

    /**
     * The activity title resource is reported to analytics as the screen name.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio586164_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from a resource array rather than code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must be set. Values of -1 mean the action was cancelled
                // while the settings screen was open.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport buttons and the shuffle and repeat indicators by view ID. Views
     * without a matching ID do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Play requires both the service and a playlist. The list is handed over before
                // the play action, so the service starts the index within this list.
                if (audioService != null && playlist != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent intent =
                            new Intent(
                                    audioService.getPlayAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                    // Playback starts at the playlist's current track.
                    int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;

                    // getCurrentIndex can be -1 when nothing is selected, and that value is sent
                    // unchanged as TRACK_INDEX.
                    intent.putExtra("com.galderia.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.galderia.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();

                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list it moves to the previous track itself.
                // Otherwise only the activity's list index moves back and the rows are redrawn to
                // show the new current row.
                if (isCurrentPlaying()) {
                    Intent intent =
                            new Intent(
                                    audioService.getPreviousAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Next works like previous. The local advance is marked MANUAL, so the Playlist
                // can tell it apart from automatic track endings.
                if (isCurrentPlaying()) {
                    Intent intent =
                            new Intent(
                                    audioService.getNextAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles shuffle. Only SEQUENTIAL turns it on; any other mode switches back to
                // SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        // Entries with item ID -1 are not row actions and go straight to the superclass.
        if (index != -1) {
            switch (item.getGroupId()) {
                // Sound actions first need write-settings access, then storage permission. Each
                // group's number doubles as the request code carried through both steps.
                case 1:
                    if (showRingtone) {
                        if (canWriteSettings()) {
                            handleStoragePermission(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;

                case 2:
                    if (showNotification) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;

                case 3:
                    if (showAlarm) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;

                // Shares one row's description as plain text through a chooser-capable SEND
                // intent; an empty description falls back to "listening to" plus the app name.
                case 4:
                    if (showShare) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(index);

                            if (trackItem != null) {
                                String message = describeItem(trackItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppUtils.getAppName(this, themeRes));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(
                                        this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(
                                    this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Both groups simply play the chosen row.
                case 14:
                case 15:
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Download, then auto-play: a PLAY intent for AudioService is wrapped in a
                // PendingIntent and handed to the cache. It carries the index, the playlist ID and
                // manager prefix, the title, and a PendingIntent that reloads the saved playlist,
                // so playback can start after the download even without this activity. Live
                // streams and non-downloadable items are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem aitem = playlist.getItem(index);
                        if (aitem != null && aitem.isDownloadable() && !aitem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code. Android treats
                            // PendingIntents whose intents differ only in extras and that share a
                            // request code as the same one, so reusing codes would let one
                            // download's extras overwrite another's.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = aitem.title;

                            Intent autoPlayIntent =
                                    new Intent(
                                            "com.galderia.audio.action.PLAY",
                                            null,
                                            this,
                                            AudioService.class);

                            autoPlayIntent.putExtra("com.galderia.extra.TRACK_INDEX", index);
                            autoPlayIntent.putExtra("com.galderia.extra.PLAYER_TYPE", 0);

                            // The playlist ID is sent when a list exists; the manager prefix is
                            // always sent.
                            if (currentPlaylist != null) {
                                autoPlayIntent.putExtra(
                                        "com.galderia.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            autoPlayIntent.putExtra(
                                    "com.galderia.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio586164_PlaylistManager.getPrefix());

                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.galderia.extra.TITLE", title);
                            }

                            // The load intent names the same JSON file used by loadPlaylist and
                            // savePlaylist.
                            Intent loadIntent = Audio586164_PlaylistManager.createLoadIntent(this, "Audio586164_playlist.json");

                            autoPlayIntent.putExtra(
                                    "com.galderia.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent pi =
                                    PendingIntent.getService(this, requestCode, autoPlayIntent, 0);

                            // getService with flags 0 returns a PendingIntent; the null branch
                            // shows a start-failure toast.
                            if (pi != null) {
                                // With a bound cache the download is requested directly; otherwise
                                // a DOWNLOAD intent starts the cache service with AUTOPLAY true
                                // and the auto-play PendingIntent attached.
                                if (cacheService != null) {
                                    cacheService.download(aitem.location, false, true, pi);
                                } else {
                                    Intent intent =
                                            new Intent(
                                                    "com.galderia.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    this.getApplicationContext(),
                                                    AudioCacheService.class);

                                    intent.putExtra(
                                            "com.galderia.extra.FROM_URI",
                                            aitem.location);

                                    intent.putExtra(
                                            "com.galderia.extra.AUTOPLAY",
                                            true);

                                    intent.putExtra("com.galderia.extra.AUTOPLAY_INTENT", pi);

                                    this.startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                    break;

                // Download without auto-play, with the same eligibility test and the same
                // bound-or-intent fallback as group 11.
                case 12:
                    if (playlist != null) {
                        AudioItem aitem = playlist.getItem(index);
                        if (aitem != null && aitem.isDownloadable() && !aitem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(aitem.location);
                            } else {
                                Intent intent =
                                        new Intent(
                                                "com.galderia.AudioCache.action.DOWNLOAD",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);

                                intent.putExtra(
                                        "com.galderia.extra.FROM_URI",
                                        aitem.location);

                                intent.putExtra(
                                        "com.galderia.extra.AUTOPLAY",
                                        false);

                                this.startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; there is no intent fallback.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem cancelItem = playlist.getItem(index);

                        if (cancelItem != null) {
                            cacheService.cancelDownload(cancelItem.location);
                        }
                    }
                    break;

                // Pause applies only when this row is the current track of the list the service is
                // playing.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                        if (isSame && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);

                            Intent intent =
                                    new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;

                // Stop has the same current-row condition as pause.
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                        if (isSame && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);

                            Intent intent =
                                    new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;

                // Resets the row's cached size to 0 through the cache service. If the row is the
                // track now playing from this list, playback also seeks back to 0. The list is
                // redrawn when anything changed.
                case 18:
                    boolean listNeedsRefresh = false;
                    if (audioService != null && playlist != null) {
                        boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                        if (isSame && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            // Rewinding happens even with no cache service, but the redraw still
                            // runs because the flag is set in this branch.
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getLocation(index), 0);
                            }
                            listNeedsRefresh = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getLocation(index), 0);
                            listNeedsRefresh = true;
                        }

                        if (listNeedsRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes a row's cached file through the bound service, or through a DELETE
                // intent when unbound.
                case 19:
                    if (playlist != null) {
                        AudioItem clearItem = playlist.getItem(index);

                        if (clearItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(clearItem.location);
                            } else {
                                Intent intent =
                                        new Intent(
                                                "com.galderia.AudioCache.action.DELETE",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);

                                intent.putExtra(
                                        "com.galderia.extra.FROM_URI",
                                        clearItem.location);

                                this.startService(intent);
                            }
                        }
                    }
                    break;

                // Stores the item and shows progress dialog 3. onPrepareDialog then starts the
                // fetch matching the item's type.
                case 6:
                    if (playlist != null) {
                        AudioItem gitem = playlist.getItem(index);

                        if (gitem != null) {
                            gettingTrackInfo = gitem;
                            showDialog(3);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio586164_activity_title);

        // The controls layout is inflated in place of the stub; if inflation returns nothing, the
        // stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            // View.NO_ID is -1, so the inflated layout keeps its own root ID instead of taking one
            // from the stub.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The fields may already be set, so each view is looked up only when its cached reference
        // is null.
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

        // findViewById is not null-checked here; the layout from setContentView must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme ID is resolved only once per instance.
        if (themeRes == -1) {
            themeRes = AppUtils.getThemeId(this);
        }

        // Set when a track-info fetch was in progress before recreation; it forces a zero max age
        // on the playlist reload below.
        boolean needsLoad = false;

        // Restores dialog text, status and refresh flags; with no saved state these keep their
        // defaults.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // The key must match the one written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfo =
                    (AudioItem)
                            savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                needsLoad = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved title is shown right away, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A spinner request that was pending at save time is carried over, so
            // onCreateOptionsMenu can replay it.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();

        // The auto-play extra is read only on a fresh start, so recreating the activity, for
        // example on rotation, does not play the track again.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle there are two paths. An expandable playlist is loaded
        // asynchronously and arrives by broadcast; a plain one is built from the resource arrays
        // here and shown at once.
        if (!Audio586164_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Audio586164_track_types,
                            R.array.Audio586164_track_files);

            if (playlistExpandable) {
                needsRefresh = true;

                // 86,400,000 ms equals 24 hours. A pending track-info dialog or fetch instead
                // passes 0.
                long refreshMilliSecs = (!showingTrackInfo && !needsLoad) ? 86400000L : 0L;
                loadPlaylist(refreshMilliSecs);
            } else {
                // The non-expandable list is built from four parallel resource arrays: files,
                // titles, descriptions and types.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.directoryName = "Audio586164/playlist_9";

                builder = builder.addTracks(
                        this,
                        R.array.Audio586164_track_files,
                        R.array.Audio586164_track_titles,
                        R.array.Audio586164_track_descriptions,
                        R.array.Audio586164_track_types);

                // The expand policy, modes and tag are set after the tracks are added, and the
                // modes come from the stored preferences.
                builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;

                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();

                builder.tag = getClass().getName();

                playlist = builder.build();

                // The list is ready now, so the view is filled and any launch auto-play can run
                // once the service is bound.
                updatePlaylistView();
            }
        } else {
            // The manager is still busy, so its broadcast will deliver the list. Expandability is
            // recomputed only on a fresh start; otherwise the saved flag is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio586164_track_types,
                        R.array.Audio586164_track_files);

                needsRefresh = playlistExpandable;
            }

            // Only an expansion in progress shows the spinner; a plain load does not.
            boolean playlistNeedsRefresh = Audio586164_PlaylistManager.isExpanding(this);

            if (playlistNeedsRefresh) {
                startRefreshSpinner();
            }
        }

        // Volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Shows a content ad in the layout's ad container.
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation is recorded from the default display.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Passing -1 derives the accent from the toolbar theme until onToolbarSwatchReady supplies
        // a color.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                trackInfoView =
                        LayoutInflater.from(this)
                                .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface d, int which) {
                                        // Closing the details dialog by button or by cancel clears
                                        // the flag, so it is not re-shown after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface d) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
                break;

            // The progress dialog has no buttons; back or an outside touch cancels it.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelling stops the task, forgets the item so it is not
                                // restarted after recreation, and removes the dialog so the next
                                // request builds a fresh one.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    gettingTrackInfo = null;
                                    removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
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

        // Storing the item here is what lets startRefreshSpinner and stopRefreshSpinner reach it
        // later.
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) {
                startRefreshSpinner();
            }
        } else {
            // Clearing the reference keeps the spinner methods from touching a removed item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;
        blinkHelper.stop();
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean finished = false;
        int itemId = item.getItemId();

        if (itemId == R.id.share) {
            String message = "";

            // The service's text is used only when it has a track. A no_track placeholder is not
            // shared as a title, though a web location is still appended.
            if (audioService != null && audioService.hasTrack()) {
                String currentTrack = audioService.getNowPlayingText();

                if (currentTrack != null
                        && currentTrack.length() > 0
                        && !currentTrack.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, currentTrack);
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if (currentItem != null && currentItem.hasWebLocation()) {
                    if (message.length() > 0) {
                        message += " ";
                    }

                    message += currentItem.location;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                message = describeItem(currentItem);
            }

            if (message.length() == 0) {
                message = getString(R.string.listening_to, AppUtils.getAppName(this, themeRes));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);

            startActivity(intent);
            finished = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent =
                        new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass());

                startService(intent);
            }
            finished = true;
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                finished = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                finished = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                finished = true;
            }
        } else if (itemId == R.id.shuffle_mode_off) {
            // The shuffle options apply the mode but leave finished false, so the superclass also
            // sees the selection.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.goto_current_track) {
            // Jumping works only while the service plays this list and is not stopped; otherwise a
            // no-current-track toast is shown.
            if (isCurrentPlaying() && !audioService.isStopped()) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            finished = true;
        } else if (itemId == R.id.refresh) {
            // The scroll position is saved before expanding, so updatePlaylistView can restore it
            // when the expanded list arrives.
            saveScrollPosition();

            expandPlaylist();

            finished = true;

            getEventName();
            getActivityTitleForAnalytics();

        }

        return finished || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing is refilled unless the flag is set and the view exists, so an old dialog
            // keeps its text if it is re-shown after being closed.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title is replaced by the track_has_no_title string.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView title = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text share one visibility, so a missing
                // value removes all three.
                boolean visible = trackInfoArtist != null && trackInfoArtist.length() > 0;

                if (visible) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (title != null) {
                        title.setText(trackInfoArtist);
                        title.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (title != null) {
                        title.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                title = (TextView) trackInfoView.findViewById(R.id.album_text);
                visible = trackInfoAlbum != null && trackInfoAlbum.length() > 0;

                if (visible) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (title != null) {
                        title.setText(trackInfoAlbum);
                        title.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (title != null) {
                        title.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                title = (TextView) trackInfoView.findViewById(R.id.year_text);
                visible = trackInfoYear != null && trackInfoYear.length() > 0;

                if (visible) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (title != null) {
                        title.setText(trackInfoYear);
                        title.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (title != null) {
                        title.setVisibility(View.GONE);
                    }
                }

                // The stream-status section uses the text built by showTrackInfo, which is empty
                // unless the stream returned data.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                title = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                visible = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;

                if (visible) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (title != null) {
                        title.setText(trackInfoShoutcast);
                        title.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (title != null) {
                        title.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                title = (TextView) trackInfoView.findViewById(R.id.description_text);
                // Only the description section restores a scroll offset, since it is the part that
                // can overflow.
                visible =
                        trackInfoDescription != null
                                && trackInfoDescription.length() > 0;

                if (visible) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (title != null) {
                        title.setText(trackInfoDescription);
                        title.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because the view has not been laid out yet, and
                            // scrollTo before layout would be clamped to zero.
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (title != null) {
                        title.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A null item means nothing to fetch; the dialog removal is then posted so it runs
            // after the dialog has appeared.
            AudioItem item = gettingTrackInfo;

            if (item != null) {
                // Files and assets are read locally; live streams are queried over the network
                // unless the same stream already returned nothing.
                if (!item.type.isLiveStream()) {
                    gettingTrackInfo = item;
                    final AudioItem info = item;

                    TrackInfoTask.Listener listener =
                            new TrackInfoTask.Listener() {
                                @Override
                                public final void onTrackInfo(AudioResult result) {
                                    showTrackInfo(info, result);
                                }
                            };

                    if (item.isAsset()) {
                        // Assets are opened as an AssetFileDescriptor on this thread and the task
                        // reads from that descriptor.
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try {
                            String filename = item.location;
                            // Asset paths are relative to the playlist folder; an empty or null
                            // folder means the asset root, as does a playlist that is not loaded yet.
                            String prefix = playlist != null ? playlist.audioFolder : null;

                            if (prefix != null && !"".equals(prefix)) {
                                filename = prefix + "/" + filename;
                            }

                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a file descriptor.
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            if (handler != null) {
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                showTrackInfo(info, AudioResult.empty());
                                            }
                                        });
                            }
                        }
                    } else {
                        // Any other non-live item is passed to FileInfoTask by location.
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.location);
                    }
                } else {
                    // A stream that already came back empty skips the query and goes straight to
                    // an empty result.
                    if (differsFromLastHtml(item.location)) {
                        gettingTrackInfo = item;

                        final AudioItem info = item;
                        TrackInfoTask.Listener listener =
                                new TrackInfoTask.Listener() {
                                    @Override
                                    public final void onTrackInfo(AudioResult result) {
                                        showTrackInfo(info, result);
                                    }
                                };

                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.location);
                    } else {
                        showTrackInfo(item, AudioResult.empty());
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(
                            new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();

            if (shuffleMenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem modeItem = shuffleMenu.findItem(id);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();

            if (repeatMenu != null) {
                // OFF is the default selection, and only ONE_TRACK and ALL_TRACKS change it.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem modeItem = repeatMenu.findItem(id);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            // Other request codes belong to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            // The status is read from the playlist manager's stored state rather than from this
            // activity.
            PlaylistStatus status = Audio586164_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long refreshMilliSecs = 86400000;
                loadPlaylist(refreshMilliSecs);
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A fetch in progress is saved so the recreated activity retries it. Without one the key
        // is absent, and getParcelable returns null on restore.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is left out and onCreate defaults it to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START action binds without playing; player type 0 matches the value used everywhere
        // else on this screen.
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;

                Intent intent =
                        new Intent("com.galderia.audio.action.START", null, this,
                                AudioService.class);

                intent.putExtra("com.galderia.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
        }

        // The cache binding uses a plain class intent.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null; onStop nulls them, so every
        // onStart registers exactly one of each.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galderia.broadcast.STATE_CHANGED");

            filter.addAction("com.galderia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galderia.broadcast.POSITION_CHANGED");
            filter.addAction("com.galderia.broadcast.TRACK_CHANGED");
            filter.addAction("com.galderia.broadcast.ERROR");

            // CATEGORY_DEFAULT is added to every filter, so a broadcast must carry that category
            // to match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
                    new IntentFilter("com.galderia.Audio586164.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.galderia.Audio586164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galderia.Audio586164.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galderia.Audio586164.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galderia.Audio586164.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the connection arrives, using any service reference left from before.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio586164_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // An unbind is also owed for a requested but not yet connected bind, hence the check on
        // either flag.
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);

            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so the next updateControls and setTrackTitle look them up
        // fresh.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsBar != null) {
                controlsBar.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Compares the cache service's entries with the files on disk and with the player's state, one
     * playlist row at a time, on a background thread. It returns whether anything changed so
     * onPostExecute can redraw the list. It reads the activity's fields directly through its
     * activity reference.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio586164 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean update = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            AudioCacheService cacheService = activity.cacheService;

            // Without a playlist or a bound cache nothing is checked and false is returned.
            if (playlist != null && cacheService != null) {
                boolean needsRefresh = false;
                // With the cache disabled no file counts as present, so preloaded flags are
                // cleared and downloaded entries fall back to NONE.
                boolean keepFiles = CacheSettings.isCacheEnabled();
                // With auto-download enabled, queued entries are handed back to the downloader
                // during the sync.
                boolean keepQueued = CacheSettings.isAutoDownloadEnabled();
                boolean isCurrent = false;

                if (audioService != null) {
                    isCurrent = playlist.isSameAs(audioService.getPlaylist());
                    // Outside the playing list a placeholder item is used, so the playing checks
                    // below apply only to the service's own current track.
                    AudioItem currentItem = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = playlist.size();

                    for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
                        // Cancellation from onStop is checked before each row, so the loop exits
                        // early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(trackIndex);

                        if (item != null) {
                            String uri = item.location;
                            boolean isSame = item.isSameTrack(currentItem);

                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);

                                // A preloaded entry loses its flag when its file is missing.
                                if (cacheItem.preloaded) {
                                    boolean fileExists =
                                            keepFiles
                                                    && cacheService != null
                                                    && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0
                                                    && new File(
                                                    cacheService.getItemPath(uri))
                                                    .exists();

                                    if (!fileExists) {
                                        cacheService.setItemFlag(uri, false);
                                        needsRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists =
                                            keepFiles
                                                    && cacheService != null
                                                    && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0
                                                    && new File(
                                                    cacheService.getItemPath(uri))
                                                    .exists();

                                    if (fileExists) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needsRefresh = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries are restarted only for downloadable, non-live
                                // items.
                                if (keepQueued && state == CacheItem.CacheState.QUEUED) {

                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.location);
                                    }
                                } else {
                                    // A PLAYING or STREAMING mark left on a row that is not the
                                    // service's current track is changed to STOPPED.
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!isCurrent || !isSame) {
                                            cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                            needsRefresh = true;
                                        }
                                    }
                                }
                            }

                            // The current track's status is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged when
                            // stopped.
                            if (isCurrent && isSame) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    needsRefresh = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                }

                else {
                    // With no playback service bound, only the on-disk checks run; no playing
                    // status is touched.
                    int trackCount = playlist.size();

                    for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(trackIndex);

                        if (item != null) {
                            String uri = item.location;

                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);

                                if (cacheItem.preloaded) {
                                    boolean fileExists =
                                            keepFiles
                                                    && cacheService != null
                                                    && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0
                                                    && new File(
                                                    cacheService.getItemPath(uri))
                                                    .exists();

                                    if (!fileExists) {
                                        cacheService.setItemFlag(uri, false);
                                        needsRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists =
                                            keepFiles
                                                    && cacheService != null
                                                    && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0
                                                    && new File(
                                                    cacheService.getItemPath(uri))
                                                    .exists();

                                    if (fileExists) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                }

                update = needsRefresh;
            } else if (playlist != null) {
                AudioCacheService cache = cacheService;
            }

            return update;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a boxed boolean, so this unboxing does not meet null.
            boolean needsRefresh = (Boolean) result;

            // A task cancelled before it finishes leaves the list unredrawn.
            if (!isCancelled() && needsRefresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Mirrors playback broadcasts in the controls. State changes update buttons, seek bar, title
     * and blinking; position, now-playing text and errors update the matching labels.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this activity's list, so
            // another list's playback leaves this screen idle.
            if (!isCurrentPlaying()) {
                return;
            }

            if ("com.galderia.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.galderia.extra.STATE");
                intent.getIntExtra("com.galderia.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not an enum constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Stopped resets the bar and time, shows play, and blanks the title unless it
                    // already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0" + ":" + "00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // While preparing, the pause button is shown and the title is taken from the
                    // service before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0" + ":" + "00");
                        break;

                    // updateControls restarts the one-second tick and refreshes the duration for
                    // the new track.
                    case Playing:
                        updateControls();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused starts the blinking time label, which Playing and Stopped stop again.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                }

                // Every state change redraws the rows so the playing marker follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galderia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.galderia.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.galderia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.galderia.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText =
                                    "";
                        }
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.galderia.broadcast.TRACK_CHANGED".equals(action)) {
            } else {
                // An error message replaces the title and is kept in statusText, so updateControls
                // does not overwrite it.
                if ("com.galderia.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.galderia.extra.ERROR_MESSAGE");

                    if (message != null) {
                        setTrackTitle(message);
                    }

                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Reacts to the playlist manager. A loaded or expanded list replaces the activity's list
         * and is reconciled with the service; a failed load triggers an expansion; an expansion
         * error stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isSame = false;
            String action = intent.getAction();
            String status;

            if ("com.galderia.Audio586164.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isSame is worked out before the list is replaced: true when the service has no
                // list or holds the activity's old list. It stays false without a service, which
                // keeps the setPlaylist calls below from running on a null service.
                if (audioService != null) {
                    Playlist service = audioService.getPlaylist();

                    isSame = (service == null || service.isSameAs(playlist));
                }

                // The modes are read before the list changes, so the loaded list takes the stored
                // preferences rather than its own saved values.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the list through its static slot rather than through the
                // intent.
                Playlist temp = Audio586164_PlaylistManager.getLoadedPlaylist();

                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The sync step carries the service's current track over to the new list
                    // before the view is updated.
                    syncServicePlaylist(playlist);

                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The adopted list is written back, so the file reflects the current modes.
                    savePlaylist();

                    // A service that held the old list or nothing is switched to the new one.
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // Controls and blinking are refreshed because the service's list identity may
                    // have just changed.
                    updateControls();

                    if (audioService != null) {
                        if (isCurrentPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkHelper != null) {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.galderia.Audio586164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or outdated saved file is rebuilt by expanding from the resource
                // arrays.
                expandPlaylist();
            } else {
                // Handled like a load, without savePlaylist, since expandPlaylist already asked
                // the manager to save after expanding; the spinner is stopped even if no list was
                // delivered.
                if ("com.galderia.Audio586164.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    if (audioService != null) {
                        Playlist service = audioService.getPlaylist();

                        isSame = (service == null || service.isSameAs(playlist));
                    }

                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    Playlist temp = Audio586164_PlaylistManager.getLoadedPlaylist();

                    if (temp != null) {
                        playlist = temp;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;

                        syncServicePlaylist(playlist);

                        updatePlaylistView();
                        updateShuffleIndicator(getShuffleMode());
                        updateRepeatIndicator(getRepeatMode());

                        if (isSame) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 0;
                        }
                    }

                    stopRefreshSpinner();
                } else if ("com.galderia.Audio586164.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                } else if ("com.galderia.Audio586164.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // The status name is turned back into PlaylistStatus; valueOf throws for an
                    // unknown name.
                    status = intent.getStringExtra("com.galderia.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                        // Only an expansion error has a visible effect here, which is stopping the
                        // spinner.
                        switch (playlistStatus) {
                            case ERROR_EXPANDING:
                                stopRefreshSpinner();
                                break;
                        }
                    }
                }
            }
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
}
