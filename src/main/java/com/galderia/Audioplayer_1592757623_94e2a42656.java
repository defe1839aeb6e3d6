/*
 * Shows one screen's tracks and plays a tapped one in AudioService. It builds the list directly
 * from its arrays, or, when the arrays are expandable, has the playlist manager load a saved list,
 * expand the arrays and save the result, and takes the result through a local broadcast receiver.
 * The receiver and the service binding are kept only from onStart to onStop, and onStop gives the
 * list to the manager to save. A track-info request shows progress dialog 3, whose onPrepareDialog
 * starts a lookup task chosen by the kind of track. Its helpers fill the track fields and open
 * dialog 2, but only after trackInfoReady is set.
 */
package com.galderia;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * An audio screen: its playlist comes through Audioplayer_1592757623_94e2a42656_PlaylistManager, a tapped track plays in AudioService, and track
 * info comes through its helpers Audioplayer_1592757623_94e2a42656AudioResolverListener, TrackInfoCallback,
 * TrackInfoRunnable and ToastRunnable.
 */
public class Audioplayer_1592757623_94e2a42656 extends AndromoActivity implements AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
    /**
     * The manager's action names ("action.LOAD") and broadcast names ("broadcast.PLAYLIST_LOADED")
     * are both built on this prefix.
     */
    private static final String ACTION_PREFIX = "com.galderia.Audioplayer_1592757623_94e2a42656.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.galderia.PlaylistManager.extra.";
    /**
     * The same file name goes with LOAD, SAVE and EXPAND, so a saved or expanded list is the one
     * loaded next time.
     */
    private static final String PLAYLIST_FILE = "Audioplayer_1592757623_94e2a42656_playlist.json";

    private final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Created with the activity on the main thread, so runnables posted here touch dialogs and
     * views on that thread.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    private RecyclerView recyclerView;
    private Playlist playlist;
    /**
     * Set from Playlist.isExpandable over the track types and files arrays. When true, the list
     * goes through the manager and the refresh menu is shown; when false, the list is built in
     * place in onCreate.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Null until the service connects; a tap is ignored while it is null.
     */
    private AudioService audioService;
    /**
     * Holds bindService's result, so onStop unbinds only a binding that was made and a failed bind
     * is tried again on the next onStart.
     */
    private boolean serviceBound;
    /**
     * Non-null only between onStart and onStop, so it also marks whether the receiver is
     * registered.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Inflated when dialog 2 is first created; fillTrackInfoViews does nothing before that.
     */
    private View trackInfoView;
    /**
     * The track whose info dialog 3 is preparing; cleared by a cancel or by endTrackInfoLookup.
     */
    private AudioItem pendingItem;
    /**
     * Kept so that a cancel of the progress dialog or onDestroy can stop the running lookup.
     */
    private TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's location in onPrepareDialog. Being volatile, a write from
     * another thread is seen by the main thread.
     */
    volatile String lastStatusMessage;
    /**
     * The track fields are written by fillStreamInfo or the lookup helpers before dialog 2 is
     * shown, and read by fillTrackInfoViews.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackLocation;
    /**
     * Set once the fields hold a result; onPrepareDialog refreshes dialog 2 only then.
     */
    boolean trackInfoReady;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Assumes the binder is the ServiceBinder that AudioService.onBind returns.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1592757623_94e2a42656_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1592757623_94e2a42656_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1592757623_94e2a42656_track_types, R.array.Audioplayer_1592757623_94e2a42656_track_files);
        // A load or expansion still running from an earlier instance delivers the list itself.
        if (!Audioplayer_1592757623_94e2a42656_PlaylistManager.isLoadingOrExpanding(this)) {
            if (playlistExpandable) {
                // A saved list up to one day old is used; else the manager expands the arrays.
                Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, this, Audioplayer_1592757623_94e2a42656_PlaylistManager.class);
                intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
                // 86400000 = 24 × 60 × 60 × 1000 milliseconds.
                intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);
                startService(intent);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist sets the same directory name, so both ways of building the list
                // name the same folder.
                builder.directoryName = "Audioplayer_1592757623_94e2a42656/playlist_3";
                builder.tag = getClass().getName();
                showPlaylist(builder.addTracks(this, R.array.Audioplayer_1592757623_94e2a42656_track_files, R.array.Audioplayer_1592757623_94e2a42656_track_titles,
                        R.array.Audioplayer_1592757623_94e2a42656_track_descriptions, R.array.Audioplayer_1592757623_94e2a42656_track_types).build());
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!serviceBound) {
            // AudioService.onBind ignores this intent's action and extras and always returns a
            // ServiceBinder; BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.galderia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galderia.extra.PLAYER_TYPE", 0);
            serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
            filter.addAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(ACTION_PREFIX + "broadcast.ERROR");
            // A broadcast matches only if all its categories are in the filter, so adding
            // CATEGORY_DEFAULT lets broadcasts that carry it through.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            // Broadcasts sent while the screen is stopped are missed, which is why the list the
            // manager holds is checked next.
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            // A load or expansion that ended while stopped left its list with the manager.
            if (playlistExpandable && !Audioplayer_1592757623_94e2a42656_PlaylistManager.isLoadingOrExpanding(this)
                    && Audioplayer_1592757623_94e2a42656_PlaylistManager.getCurrentPlaylist() != null) {
                showManagersPlaylist();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A save is not started while another save or an expansion runs. The list is handed to the
        // manager first, since the SAVE intent carries only the file name.
        if (playlistExpandable && playlist != null && !Audioplayer_1592757623_94e2a42656_PlaylistManager.isSavingOrExpanding(this)) {
            Audioplayer_1592757623_94e2a42656_PlaylistManager.setCurrentPlaylist(playlist);
            Intent intent = new Intent(ACTION_PREFIX + "action.SAVE", null, this, Audioplayer_1592757623_94e2a42656_PlaylistManager.class);
            intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
            startService(intent);
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        // cancel(true) may interrupt the lookup, so no result arrives for a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (playlistExpandable) {
            getMenuInflater().inflate(R.menu.audio_refresh_menu, menu);
            refreshMenuItem = menu.findItem(R.id.refresh);
            // An expansion still running from earlier shows the refresh action expanded, as in
            // expandPlaylist.
            if (Audioplayer_1592757623_94e2a42656_PlaylistManager.isExpanding(this)) {
                MenuItemCompat.expandActionView(refreshMenuItem);
            }
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            expandPlaylist();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The manager fills a list of this screen's folder from the track arrays, expanding the podcast feed, and
     * saves it.
     */
    private void expandPlaylist() {
        // An empty list for this screen's folder becomes the manager's current list for the
        // manager to fill from the arrays named in the extras.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.directoryName = "Audioplayer_1592757623_94e2a42656/playlist_3";
        builder.tag = getClass().getName();
        Audioplayer_1592757623_94e2a42656_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent(ACTION_PREFIX + "action.EXPAND", null, getApplicationContext(), Audioplayer_1592757623_94e2a42656_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audioplayer_1592757623_94e2a42656_track_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audioplayer_1592757623_94e2a42656_track_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1592757623_94e2a42656_track_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1592757623_94e2a42656_track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
        // Saving after expanding lets the next LOAD within a day use this list instead of
        // expanding again.
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The expanded refresh action marks the running expansion; showManagersPlaylist or an
        // ERROR broadcast collapses it.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void showPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        // The first list creates the adapter; later lists are swapped into the same adapter, which
        // rebinds all rows.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1592757623_94e2a42656));
        } else {
            ((AudioListAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    /** Shows the list the manager holds, if any, and ends the refresh action. */
    private void showManagersPlaylist() {
        if (Audioplayer_1592757623_94e2a42656_PlaylistManager.getCurrentPlaylist() != null) {
            showPlaylist(Audioplayer_1592757623_94e2a42656_PlaylistManager.getCurrentPlaylist());
        }
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
    }

    private final class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((ACTION_PREFIX + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                showManagersPlaylist();
            } else if ((ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved list, or one too old: the arrays are expanded anew.
                expandPlaylist();
            } else if (refreshMenuItem != null) {
                MenuItemCompat.collapseActionView(refreshMenuItem);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A tap is ignored when there is no list or item, or the service is not connected yet.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null && audioService != null) {
            playlist.setCurrentIndex(position);
            // The service now writes its playback state into this list, which the adapter's rows
            // show.
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            // Clearing autoPlay keeps a load that an earlier play left waiting from starting its
            // own track when it arrives.
            audioService.setAutoPlay(false);
            // With no PLAYLIST_ID extra, AudioService.play skips loading a list: it resumes when
            // paused on this index and otherwise plays the track at TRACK_INDEX.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galderia.extra.TRACK_INDEX", position);
            startService(intent);
        }
    }

    @Override
    public final void onContextMenuCreate(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 marks the track-info entry, and the item id carries the row's position;
            // onContextItemSelected reads both back.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The position is checked again because the list may have changed since the menu opened.
        if (menuItem.getGroupId() == 6 && playlist != null && playlist.getItem(menuItem.getItemId()) != null) {
            // Preparing the progress dialog starts the lookup for pendingItem.
            pendingItem = playlist.getItem(menuItem.getItemId());
            showDialog(3);
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The view is kept so that fillTrackInfoViews can write into it whenever dialog 2
                // is shown again.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Leaving the progress stops the lookup; the next request starts a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                        }
                        trackInfoTask = null;
                        pendingItem = null;
                        // Removing the dialog discards the cached one, so the next request builds
                        // and prepares a new progress dialog.
                        removeDialog(3);
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is only filled after a lookup has set trackInfoReady.
        if (id == 2 && trackInfoReady) {
            refreshTrackInfoViews(this);
        } else if (id == 3) {
            // The item is read once, so a cancel that clears pendingItem during this method does
            // not change the branch taken.
            AudioItem item = pendingItem;
            if (item == null) {
                // With no item to look up, the helper runnable is posted instead of starting a
                // lookup.
                handler.post(new Audioplayer_1592757623_94e2a42656ToastRunnable(this));
            } else if (item.type.isLiveStream()) {
                // A stream that gave no status page last time is not asked again.
                if (item.location.equals(lastStatusMessage)) {
                    showResolverResult(this, item, AudioResult.empty());
                } else {
                    // The listener holds the activity and the item, and its result reaches the
                    // screen through showResolverResult.
                    StreamInfoTask streamTask = new StreamInfoTask(new Audioplayer_1592757623_94e2a42656AudioResolverListener(this, item));
                    trackInfoTask = streamTask;
                    streamTask.execute(item.location);
                }
            } else if (item.isAsset()) {
                // The same path AudioService plays an asset from: the list's audio folder, a
                // slash, then the location; without a folder, the location alone.
                String path = playlist.audioFolder != null ? playlist.audioFolder + "/" + item.location : item.location;
                try {
                    AssetFileDescriptor asset = getAssets().openFd(path);
                    AssetInfoTask assetTask = new AssetInfoTask(new Audioplayer_1592757623_94e2a42656TrackInfoCallback(this, item));
                    trackInfoTask = assetTask;
                    // The task takes the open descriptor, so reading the asset happens in the
                    // task.
                    assetTask.execute(asset);
                } catch (IOException e) {
                    // An asset that cannot be opened still ends the lookup, through the runnable
                    // posted on the main thread.
                    handler.post(new Audioplayer_1592757623_94e2a42656TrackInfoRunnable(this, item));
                }
            } else {
                // Any other track, a remote or local file, is looked up by its location.
                FileInfoTask fileTask = new FileInfoTask(new Audioplayer_1592757623_94e2a42656TrackInfoCallback(this, item));
                trackInfoTask = fileTask;
                fileTask.execute(item.location);
            }
        }
    }

    /** Shows what the stream lookup found; Audioplayer_1592757623_94e2a42656AudioResolverListener hands its result here. */
    static void showResolverResult(final Audioplayer_1592757623_94e2a42656 activity, final AudioItem item, final AudioResult result) {
        // Task and item are cleared at once, whichever thread calls; the dialog steps are posted
        // to the main thread.
        endTrackInfoLookup(activity);
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                activity.removeDialog(3);
                activity.fillStreamInfo(item, result);
                // Set before showDialog(2), whose onPrepareDialog fills the views only when it is
                // true.
                activity.trackInfoReady = true;
                activity.showDialog(2);
            }
        });
    }

    /** Ends the lookup. */
    static void endTrackInfoLookup(Audioplayer_1592757623_94e2a42656 activity) {
        activity.trackInfoTask = null;
        activity.pendingItem = null;
    }

    static void refreshTrackInfoViews(Audioplayer_1592757623_94e2a42656 activity) {
        activity.fillTrackInfoViews();
    }

    /** The progress dialog gives way to the track info dialog. */
    static void removeProgressDialog(Audioplayer_1592757623_94e2a42656 activity) {
        activity.removeDialog(3);
    }

    /** Writes the track info into the dialog's views, hiding each empty part. */
    private void fillTrackInfoViews() {
        // Dialog 2 has not been created yet, so there are no views to fill.
        if (trackInfoView == null) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackTitle);
        showPart(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
        showPart(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
        showPart(R.id.year_heading, R.id.year_line, R.id.year_text, trackGenre);
        showPart(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackComment);
        showPart(R.id.description_heading, R.id.description_line, R.id.description_text, trackLocation);
    }

    private void showPart(int heading, int line, int textView, String text) {
        // Null or empty text hides the heading, the separator line and the text together, so no
        // empty section shows.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(heading).setVisibility(visibility);
        trackInfoView.findViewById(line).setVisibility(visibility);
        ((TextView) trackInfoView.findViewById(textView)).setText(text);
        trackInfoView.findViewById(textView).setVisibility(visibility);
    }

    /** The stream server's status, or only the track's own title and description without one. */
    private void fillStreamInfo(AudioItem item, AudioResult result) {
        String newline = System.getProperty("line.separator");
        trackTitle = item.title;
        trackComment = "";
        // The shared empty result, which the skipped status lookup passes, leaves only the title
        // and location.
        if (result != null && result != AudioResult.empty()) {
            if (result.getStreamTitle().length() > 0) {
                // For the title "Radio" and the stream title "Song", the dialog title is "Radio",
                // a blank line, then "Song".
                trackTitle = item.title + newline + newline + result.getStreamTitle();
            }
            // The stream counts as online when streamStatus is not 0; the listener counts and
            // bitrate follow, one per line.
            trackComment = getString(result.streamStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                    + newline + getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + newline + getString(R.string.metadata_max_listeners, result.maxListeners)
                    + newline + getString(R.string.metadata_bitrate, result.bitrate);
        }
        // A stream carries no tags here, so these parts are hidden, and the location fills the
        // last part.
        trackArtist = "";
        trackAlbum = "";
        trackGenre = "";
        trackLocation = item.location;
    }
}
