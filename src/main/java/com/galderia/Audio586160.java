/*
 * An audio screen that lists a playlist in a RecyclerView, plays a tapped track in the bound
 * AudioService and shows track info from a context menu. When the track arrays are expandable,
 * Audio586160_PlaylistManager loads, expands and saves the list as a service and answers by local
 * broadcast, which PlaylistManagerReceiver turns into showPlaylist calls; otherwise the list is
 * built from the arrays in onCreate. Track info is a chain of dialogs: showDialog(3) shows a
 * progress dialog whose preparation starts a stream, asset or file lookup for pendingItem, and the
 * helper callbacks fill the trackInfo fields, remove dialog 3 and show dialog 2. Binding and the
 * receiver last from onStart to onStop.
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
 * An audio screen: its playlist comes through Audio586160_PlaylistManager, a tapped track plays in AudioService,
 * and track info comes through its helpers Audio586160AudioResolverListener, TrackInfoCallback, TrackInfoRunnable
 * and ToastRunnable.
 */
public class Audio586160 extends AndromoActivity implements AudioListAdapter.ItemClickListener,
    AudioListAdapter.ContextMenuListener
{
  /**
   * Intents to the manager and broadcasts from it are named by this prefix plus a suffix such as
   * action.LOAD or broadcast.PLAYLIST_LOADED.
   */
  private static final String ACTION_PREFIX = "com.galderia.Audio586160.PlaylistManager.";
  /**
   * Prefix of the keys of the extras those intents carry.
   */
  private static final String EXTRA_PREFIX = "com.galderia.PlaylistManager.extra.";
  /**
   * File the manager loads the saved list from and saves it to.
   */
  private static final String PLAYLIST_FILE = "Audio586160_playlist.json";

  private final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * Created while the activity is built on the main thread, so runnables posted to it run on that
   * thread.
   */
  private final Handler handler = new Handler();
  private LocalBroadcastManager localBroadcastManager;
  private RecyclerView recyclerView;
  private Playlist playlist;
  /**
   * Set in onCreate from Playlist.isExpandable; only when true does the screen use the manager,
   * the refresh menu and saving.
   */
  private boolean playlistExpandable;
  /**
   * Null until the menu is built and whenever the list is not expandable, so each use checks it
   * first.
   */
  private MenuItem refreshMenuItem;
  /**
   * Null before the connection arrives and after a disconnect; taps do nothing while it is null.
   */
  private AudioService audioService;
  /**
   * Set from bindService's return, not when the connection arrives, so onStop unbinds even if
   * onServiceConnected never ran.
   */
  private boolean serviceBound;
  /**
   * Non-null exactly while registered with localBroadcastManager.
   */
  private PlaylistManagerReceiver playlistManagerReceiver;
  private View trackInfoView;
  /**
   * Item the progress dialog looks up; set before showDialog(3) and cleared when the lookup ends
   * or is cancelled.
   */
  private AudioItem pendingItem;
  /**
   * The running lookup, kept so a cancel of dialog 3 or onDestroy can stop it.
   */
  private TrackInfoTask trackInfoTask;
  /**
   * Written by Audio586160AudioResolverListener on error codes -3 and -1; a stream whose location
   * equals it skips the lookup.
   */
  volatile String lastBadHtml;
  /**
   * These fields hold the text of dialog 2's parts; a null or empty part hides its heading, line
   * and text.
   */
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Set once the fields hold a finished lookup; dialog 2 refills its views only while it is true.
   */
  boolean showingTrackInfo;

  private final ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      // The binder carries the service as serviceReference, read with get() and cast to
      // AudioService.
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // serviceBound stays true here, so onStop still unbinds.
      audioService = null;
    }
  };

  @Override
  public String[] getParentClassNamesArray()
  {
    // ParentChecker tries each of these class names to decide whether Up is shown.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio586160_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "audio";
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // The base onCreate sets audio_main as content and installs the toolbar, so the recycler can
    // be found below.
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio586160_activity_title);
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    playlistExpandable = Playlist.isExpandable(this, R.array.Audio586160_track_types, R.array.Audio586160_track_files);
    // A load or expansion still running from an earlier instance delivers the list itself.
    if (!Audio586160_PlaylistManager.isLoading(this))
    {
      // Expandable lists go through the manager, which answers with a broadcast handled by
      // PlaylistManagerReceiver.
      if (playlistExpandable)
      {
        // A saved list up to one day old is used; else the manager expands the arrays.
        Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, this, Audio586160_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
        // 86400000 ms is 24 h × 3600 s × 1000 ms.
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);
        startService(intent);
      }
      else
      {
        // Otherwise the list is built at once from the four parallel arrays, with the same folder
        // and tag that expandPlaylist uses.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.directoryName = "Audio586160/playlist_7";
        builder.tag = getClass().getName();
        showPlaylist(builder.addTracks(this, R.array.Audio586160_track_files, R.array.Audio586160_track_titles,
            R.array.Audio586160_track_descriptions, R.array.Audio586160_track_types).build());
      }
    }
  }

  @Override
  public void onStart()
  {
    super.onStart();
    // A failed bind leaves serviceBound false, so the next onStart tries again.
    if (!serviceBound)
    {
      Intent intent = new Intent("com.galderia.audio.action.START", null, this, AudioService.class);
      // Player type 0 matches the playerType each tap sets on the service.
      intent.putExtra("com.galderia.extra.PLAYER_TYPE", 0);
      serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    // Registered once per start; onStop unregisters it and nulls the field.
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
      filter.addAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
      filter.addAction(ACTION_PREFIX + "broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      // A load or expansion that ended while stopped left its list with the manager.
      if (playlistExpandable && !Audio586160_PlaylistManager.isLoading(this)
          && Audio586160_PlaylistManager.getLastPlaylist() != null)
      {
        showManagersPlaylist();
      }
    }
  }

  @Override
  public void onStop()
  {
    super.onStop();
    // The list is handed to the manager and written to PLAYLIST_FILE unless a save is already
    // running; non-expandable lists are rebuilt on every onCreate and never saved.
    if (playlistExpandable && playlist != null && !Audio586160_PlaylistManager.isSaving(this))
    {
      // The list reaches the manager through this static setter, since the SAVE intent carries
      // only the file name.
      Audio586160_PlaylistManager.setLastPlaylist(playlist);
      Intent intent = new Intent(ACTION_PREFIX + "action.SAVE", null, this, Audio586160_PlaylistManager.class);
      intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
      startService(intent);
    }
    if (serviceBound)
    {
      unbindService(serviceConnection);
      serviceBound = false;
    }
    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
  }

  @Override
  public void onDestroy()
  {
    // A lookup still running would call back into a destroyed screen, so it is cancelled with
    // interruption allowed.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // The refresh item exists only for expandable lists.
    if (playlistExpandable)
    {
      getMenuInflater().inflate(R.menu.audio_refresh_menu, menu);
      refreshMenuItem = menu.findItem(R.id.refresh);
      // If an expansion is still running when the menu is rebuilt, the action view is expanded
      // again; showManagersPlaylist or an ERROR broadcast collapses it.
      if (Audio586160_PlaylistManager.isExpanding(this))
      {
        MenuItemCompat.expandActionView(refreshMenuItem);
      }
    }
    // The base version returns AppCompatActivity's result whatever the flag says.
    return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == R.id.refresh)
    {
      expandPlaylist();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * The manager fills a list of this screen's folder from the track arrays, expanding the podcast feed, and
   * saves it.
   */
  private void expandPlaylist()
  {
    // This empty list, with the screen's folder and tag, is the one the EXPAND action fills, so it
    // is handed over before the intent is sent.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.directoryName = "Audio586160/playlist_7";
    builder.tag = getClass().getName();
    Audio586160_PlaylistManager.setLastPlaylist(builder.build());
    Intent intent = new Intent(ACTION_PREFIX + "action.EXPAND", null, getApplicationContext(), Audio586160_PlaylistManager.class);
    intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio586160_track_files);
    intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio586160_track_titles);
    intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio586160_track_descriptions);
    intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio586160_track_types);
    intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
    // After expanding, the manager writes the list to PLAYLIST_FILE, which the next onCreate can
    // LOAD within the day.
    intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // Null before the menu is built; the action view stays expanded until the manager's broadcast
    // collapses it.
    if (refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(refreshMenuItem);
    }
  }

  private void showPlaylist(Playlist newPlaylist)
  {
    playlist = newPlaylist;
    // The adapter is created once; later lists replace its data so the RecyclerView keeps the same
    // adapter.
    if (recyclerView.getAdapter() == null)
    {
      // The screen serves as context and as both the item-click and context-menu listener.
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
          R.layout.audio_list_row_audio586160));
    }
    else
    {
      ((AudioListAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
    }
  }

  /** Shows the list the manager holds, if any, and ends the refresh action. */
  private void showManagersPlaylist()
  {
    if (Audio586160_PlaylistManager.getLastPlaylist() != null)
    {
      showPlaylist(Audio586160_PlaylistManager.getLastPlaylist());
    }
    if (refreshMenuItem != null)
    {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
  }

  private final class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Both broadcasts leave the finished list with the manager, where showManagersPlaylist reads
      // it.
      if ((ACTION_PREFIX + "broadcast.PLAYLIST_LOADED").equals(action)
          || (ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED").equals(action))
      {
        showManagersPlaylist();
      }
      else if ((ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
      {
        // No saved list, or one too old: the arrays are expanded anew.
        expandPlaylist();
      }
      else if (refreshMenuItem != null)
      {
        MenuItemCompat.collapseActionView(refreshMenuItem);
      }
    }
  }

  @Override
  public final void onItemClick(int position)
  {
    // With no list, no item at that position or no connected service, the tap does nothing.
    AudioItem item = playlist != null ? playlist.getItem(position) : null;
    if (item != null && audioService != null)
    {
      // The service gets the whole list with its current index, then a play intent carrying the
      // same index, with auto-play turned off.
      playlist.setCurrentIndex(position);
      audioService.setPlaylist(playlist);
      audioService.playerType = 0;
      audioService.setAutoPlay(false);
      // The play action name comes from the service, and the intent targets its concrete class.
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.galderia.extra.TRACK_INDEX", position);
      startService(intent);
    }
  }

  @Override
  public final void onContextMenuCreate(ContextMenu menu, int position)
  {
    AudioItem item = playlist != null ? playlist.getItem(position) : null;
    if (item != null)
    {
      menu.setHeaderTitle(item.title);
      // Group 6 marks this screen's entry, and the item id is the track position, which
      // onContextItemSelected reads back.
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    // The list is checked again because it may have been replaced since the menu opened.
    if (menuItem.getGroupId() == 6 && playlist != null && playlist.getItem(menuItem.getItemId()) != null)
    {
      // Preparing the progress dialog starts the lookup for pendingItem.
      pendingItem = playlist.getItem(menuItem.getItemId());
      showDialog(3);
      return true;
    }
    return super.onContextItemSelected(menuItem);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
      // Dialog 2 shows track info; its view is kept so fillTrackInfoViews can write into it on
      // each display.
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, null)
            .create();
      case 3:
        // Dialog 3 is the indeterminate progress shown while a lookup runs.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            // Leaving the progress stops the lookup; the next request starts a fresh one.
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
            }
            trackInfoTask = null;
            pendingItem = null;
            // Removed rather than dismissed, so the next showDialog(3) creates it anew.
            removeDialog(3);
          }
        });
        return progressDialog;
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Dialog 2 is refilled only after a lookup has set the fields.
    if (id == 2 && showingTrackInfo)
    {
      setTrackInfoContent();
    }
    else if (id == 3)
    {
      // onPrepareDialog runs on every showDialog(3), so each display starts one lookup for
      // pendingItem.
      AudioItem item = pendingItem;
      if (item == null)
      {
        // Posted, so the removal and toast run after this prepare call returns and the dialog is
        // showing.
        handler.post(new Audio586160ToastRunnable(this));
      }
      else if (item.type.isLiveStream())
      {
        // A stream that gave no status page last time is not asked again.
        if (item.location.equals(lastBadHtml))
        {
          handleResult(item, AudioResult.empty());
        }
        else
        {
          // The listener passes the result, or an empty one on error, to handleResult.
          StreamInfoTask streamTask = new StreamInfoTask(new Audio586160AudioResolverListener(this, item));
          trackInfoTask = streamTask;
          streamTask.execute(item.location);
        }
      }
      else if (item.isAsset())
      {
        // For an asset in a list with an audio folder, folder "f" and location "t.mp3" open
        // "f/t.mp3"; without a folder the location is used alone.
        String path = playlist.audioFolder != null ? playlist.audioFolder + "/" + item.location : item.location;
        try
        {
          AssetFileDescriptor asset = getAssets().openFd(path);
          // The descriptor passes to AssetInfoTask, which closes it after reading.
          AssetInfoTask assetTask = new AssetInfoTask(new Audio586160TrackInfoCallback(this, item));
          trackInfoTask = assetTask;
          assetTask.execute(asset);
        }
        catch (IOException e)
        {
          // With no descriptor no task runs, and the runnable shows only the title and
          // description.
          handler.post(new Audio586160TrackInfoRunnable(this, item));
        }
      }
      else
      {
        // Any other item goes to FileInfoTask by its location.
        FileInfoTask fileTask = new FileInfoTask(new Audio586160TrackInfoCallback(this, item));
        trackInfoTask = fileTask;
        fileTask.execute(item.location);
      }
    }
  }

  /** Shows what the stream lookup found; Audio586160AudioResolverListener hands its result here. */
  void handleResult(final AudioItem item, final AudioResult result)
  {
    // Clears the task and pendingItem at once, so a new request starts fresh even before the
    // posted step runs.
    purgeDialog();
    // The dialog swap is posted to the handler, which runs it on the main thread.
    handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        removeDialog(3);
        // Fields are filled before showDialog(2), whose onPrepareDialog writes them into the views
        // once showingTrackInfo is set.
        fillStreamInfo(item, result);
        showingTrackInfo = true;
        showDialog(2);
      }
    });
  }

  /** Ends the lookup. */
  void purgeDialog()
  {
    trackInfoTask = null;
    pendingItem = null;
  }

  void setTrackInfoContent()
  {
    fillTrackInfoViews();
  }

  /** The progress dialog gives way to the track info dialog. */
  void prepareTrackInfoDialog()
  {
    removeDialog(3);
  }

  /** Writes the track info into the dialog's views, hiding each empty part. */
  private void fillTrackInfoViews()
  {
    // Null until dialog 2 is first created; TrackInfoCallback calls setTrackInfoContent before
    // that, and onPrepareDialog fills the views later.
    if (trackInfoView == null)
    {
      return;
    }
    ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle);
    showPart(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
    showPart(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
    showPart(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
    showPart(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
    showPart(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
  }

  private void showPart(int heading, int line, int textView, String text)
  {
    // A null or empty value hides all three views, so an empty year hides the year heading, line
    // and text.
    int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
    trackInfoView.findViewById(heading).setVisibility(visibility);
    trackInfoView.findViewById(line).setVisibility(visibility);
    ((TextView) trackInfoView.findViewById(textView)).setText(text);
    trackInfoView.findViewById(textView).setVisibility(visibility);
  }

  /** The stream server's status, or only the track's own title and description without one. */
  private void fillStreamInfo(AudioItem item, AudioResult result)
  {
    String newline = System.getProperty("line.separator");
    trackInfoTitle = item.title;
    trackInfoShoutcast = "";
    // A null result, or the very object AudioResult.empty() returns, leaves trackInfoShoutcast
    // empty, and showPart then hides that part.
    if (result != null && result != AudioResult.empty())
    {
      if (result.getStreamTitle().length() > 0)
      {
        // With stream title "Song", the title becomes the item's title, a blank line, then "Song".
        trackInfoTitle = item.title + newline + newline + result.getStreamTitle();
      }
      // A nonzero streamStatus reads as online; the listener counts and bitrate fill the format
      // strings, one per line.
      trackInfoShoutcast = getString(result.streamStatus != 0 ? R.string.metadata_status_online
          : R.string.metadata_status_offline) + newline
          + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
          + newline + getString(R.string.metadata_peak_listeners, result.peakListeners)
          + newline + getString(R.string.metadata_max_listeners, result.maxListeners)
          + newline + getString(R.string.metadata_bitrate, result.bitrate);
    }
    // Stream results carry no tags, so artist, album and year are cleared.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }
}
