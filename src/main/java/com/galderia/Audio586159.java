/*
 * Shows one fixed playlist of audio tracks in a RecyclerView with play, pause, previous, next,
 * seek, shuffle and repeat controls, and drives a bound AudioService for playback and a bound
 * AudioCacheService for offline copies. onCreate either builds the playlist from resource arrays
 * or asks Audio586159_PlaylistManager to load or expand it. The manager's answers arrive as local
 * broadcasts in PlaylistManagerReceiver, which swaps in the new list and shares it with the
 * service. onStart binds both services and registers the receivers, and onStop saves the playlist,
 * unbinds and unregisters them, so the two must stay paired. Playback state comes back through
 * playerConnection and AudioServiceReceiver, which keep the seek bar, title and buttons in step
 * only while the service is playing this activity's playlist. Long-pressing a row opens a context
 * menu for track info, setting a ringtone, notification or alarm sound behind a chain of
 * permission prompts, sharing, and cache actions.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Lists itself as click, item-click and context-menu listener, so one onClick serves every control
 * button and the adapter reports row taps and long presses back to this activity.
 */
public class Audio586159 extends AndromoActivity
  implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
  private static boolean firstLaunch = true;
  /**
   * Static, so one checker is shared by every instance of this activity; isParentReachable asks it
   * with the "material" key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * Holds the light toolbar swatch from onToolbarSwatchReady, which is painted behind the music
   * controls.
   */
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
   * the instance state and compared with the no_track string to decide whether a newer now-playing
   * text may overwrite it.
   */
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  /**
   * True only between onServiceConnected and onServiceDisconnected or onStop; cache menu entries
   * are added only while it holds.
   */
  private boolean cacheBound;
  /**
   * Set as soon as bindService is issued for the cache service, before any connection arrives, so
   * onStop unbinds even a bind that never completed.
   */
  private boolean cacheBindRequested;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Background reconciliation of cache entries, started on each cache connection and cancelled in
   * onStop.
   */
  private CacheSyncTask cacheTask;
  /**
   * The inflated track-info layout behind dialog 2, kept so onPrepareDialog can fill it and
   * onSaveInstanceState can read its scroll offset.
   */
  private View trackInfoView;
  /**
   * The trackInfo fields hold the text of dialog 2. fillTrackInfo or the file-info listener writes
   * them, onPrepareDialog reads them, and they go through the saved instance state so a recreated
   * activity shows the same dialog.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched while progress dialog 3 is up. It is saved as a parcelable,
   * so after recreation onCreate treats the dialog as open and onPrepareDialog starts the lookup
   * again.
   */
  AudioItem pendingTrackItem;
  TrackInfoTask trackInfoTask;
  /**
   * Location of the last live stream whose info lookup failed. isNotLastBadUrl compares against
   * it, so the same stream is not queried again and its dialog opens straight away with no stream
   * details.
   */
  volatile String lastBadHtml;
  /**
   * True when the track resources need expanding through the playlist manager. It decides whether
   * onStop saves the list and whether onRestart reloads it.
   */
  private boolean playlistExpandable;
  private boolean autoPlayRequested;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action item, or null before the options menu exists or when the refresh action is
   * removed.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a spinner request made before refreshMenuItem existed; onCreateOptionsMenu replays
   * it once the item is found.
   */
  private boolean startProgressWhenReady;
  /**
   * Set when the playlist is expandable, and makes onCreateOptionsMenu keep the refresh action;
   * otherwise the action is removed.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  private Playlist playlist;
  private AdHolder pendingCacheTask;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  int listeningIndex = -1;
  /**
   * Request type (1 ringtone, 2 notification, 3 alarm) and row position kept across the permission
   * dialog, the system permission prompt and the write-settings screen. -1 in both means nothing
   * is pending, and every end of the chain resets them.
   */
  private int pendingRequestCode = -1;
  private int pendingItemPosition = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private int activeTint = -536870913;
  private int inactiveTint = -536870913;
  /**
   * serviceBound becomes true only in onServiceConnected. bindPending is set when bindService is
   * issued and cleared only in onStop, so onStart and playTrackAt do not bind twice and onStop
   * releases a bind still in flight.
   */
  private boolean serviceBound = false;
  private boolean bindPending = false;
  /**
   * Feature switches that decide which context menu entries are added and which menu actions are
   * carried out.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean showShareAction = true;
  /**
   * Which visibility the blink runnable applies on its next tick.
   */
  private boolean blinkVisible = false;
  /**
   * Created on the thread that builds the activity, which is the main thread, so runnables posted
   * from info-task callbacks touch dialogs and views on the UI thread.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start. It
   * is consumed once by whichever of onServiceConnected or refreshList first sees both a playlist
   * and the service, and is then reset to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * Receives the AudioService instance from the binder, refreshes the controls, and reconciles
   * this activity's playlist with the one the service already holds.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      audioService = (AudioService)((ServiceBinder) service).serviceReference.get();
      serviceBound = true;
      refreshPlaybackUi();
      isLoggingEnabled();
      // A service that is already paused on this playlist gets the blinking time display at once,
      // matching the Paused broadcast case.
      if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused) && (blinkHelper != null))
        blinkHelper.start();
      if ((playlist != null) && (audioService != null))
      {
        Playlist serviceList = audioService.getPlaylist();
        // A non-empty service playlist equal to ours replaces our instance, so list and service
        // share one object with its current index and state. A service with no tracks is handed
        // our list instead. A service playing some other playlist is left alone.
        if ((serviceList != null) && (serviceList.size() != 0))
        {
          if (playlist.isSameAs(serviceList))
          {
            playlist = serviceList;
            audioService.playerType = 0;
            audioService.setAutoPlay(isCacheEnabled());
            isCacheEnabled();
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(serviceList);
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 0;
          audioService.setAutoPlay(isCacheEnabled());
        }
        isCacheEnabled();
        // A pending launch request plays its track here if the playlist was ready before the
        // service connected; refreshList handles the opposite order.
        if (autoPlayTrack >= 0)
        {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayRequested = false;
        }
        else if (autoPlayRequested)
        {
          playTrackAt(0);
          autoPlayRequested = false;
        }
      }
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Receives the AudioCacheService when it binds, points it at its cache files and starts a
   * CacheSyncTask against the current playlist.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      cacheService = ((AudioCacheService)((ServiceBinder) service).serviceReference.get());
      cacheBound = true;
      // The shared cache file is set first, then this activity's own cache file name is handed to
      // loadAndMergeDelete.
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.loadAndMergeDelete("Audio586159_cache.dat");
      isCacheEnabled();
      // A fresh task per connection, since an AsyncTask instance can run only once; the activity
      // reference lets the task read the playlist and both services.
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Audio586159.this;
      cacheTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      // Clears the held cache task holder so no later work uses the lost connection.
      pendingCacheTask = null;
      isCacheEnabled();
    }
  };

  // Blinks the current time while playback is paused.
  private BlinkHelper blinkHelper = new BlinkHelper(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        // Each tick flips the time view. Starting from blinkVisible false the first run hides the
        // text, the next shows it, and so on until hideLoadingText stops the helper and forces it
        // visible.
        if (blinkVisible)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Moves the seek bar and time text to the service's position, then reschedules itself after 1000
   * ms only while the service is playing, so pausing ends the loop until refreshPlaybackUi posts
   * it again.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int currentMsec = audioService.getCurrentPosition();
          // getCurrentPosition returns -1 when no position is available, and the time text then
          // shows "0:00".
          if (currentMsec != -1)
          {
            seekBar.setProgress(currentMsec);
            setCurrentTimeText(formatTime(currentMsec));
          }
          else
          {
            seekBar.setProgress(currentMsec);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying())
            seekBar.postDelayed(Audio586159.this.progressUpdater, 1000L);
          return;
        }
        isLoggingEnabled();
      }
    }
  };

  /**
   * Example: title "Song" with artist "Band" and no album or year gives "Song (Band)". Adding
   * album "LP" gives "Song (LP, Band)". A remote item appends a space and its URI. Without a title
   * the URI alone is used. A non-empty result is wrapped in the listening_to string.
   */
  private String buildTrackLabel(AudioItem item)
  {
    String label = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean albumPresent = (album != null) && (album.length() > 0);
        boolean artistPresent = (artist != null) && (artist.length() > 0);
        boolean yearPresent = (year != null) && (year.length() > 0);
        // Details go inside one pair of parentheses in the order album, artist, year, comma
        // separated. Artist "Band" with year "1999" gives "Song (Band, 1999)"; year alone gives
        // "Song (1999)".
        if (albumPresent || artistPresent || yearPresent)
        {
          String details = title + " (";
          if (albumPresent)
          {
            details = details + album;
            if (artistPresent)
              details = details + ", " + artist;
            if (yearPresent)
              details = details + ", " + year;
          }
          else if (artistPresent)
          {
            details = details + artist;
            if (yearPresent)
              details = details + ", " + year;
          }
          else if (yearPresent)
          {
            details = details + year;
          }
          title = details + ")";
        }
        label = item.hasWebLocation() ? (title.length() > 0 ? title + " " : title) + item.location : title;
      }
      else
      {
        String uri = item.location;
        if ((uri != null) && (uri.length() > 0))
          label = item.location;
      }
    }
    return label.length() > 0 ? getString(R.string.listening_to, label) : label;
  }

  /**
   * Records the request, then proceeds straight away only when WRITE_EXTERNAL_STORAGE is already
   * granted (0). Otherwise it explains first when the platform asks for a rationale, or requests
   * the permission with the request type as request code, and onRequestPermissionsResult finishes
   * the work.
   */
  private void checkStoragePermissionThenSet(int requestType, int position)
  {
    pendingRequestCode = requestType;
    pendingItemPosition = position;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // -1 is the positive button and -2 the negative one; showConfirmDialog gives both
            // buttons this one listener.
            switch (which)
            {
            case -1:
              // Uses the stored pendingRequestCode, which still equals requestType because the
              // dialog is the only thing between setting it and this click.
              ActivityCompat.requestPermissions(Audio586159.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
              return;
            case -2:
            default:
              pendingRequestCode = -1;
              pendingItemPosition = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingItemPosition = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType);
      return;
    }
    // Request types map to the sound type setAsSound and getSoundTypeName expect: 1 to 1, 2 to 2
    // and 3 to 4.
    switch (requestType)
    {
    case 1:
      setAsSound(position, 1);
      break;
    case 2:
      setAsSound(position, 2);
      break;
    case 3:
      setAsSound(position, 4);
      break;
    default:
      break;
    }
    pendingRequestCode = -1;
    pendingItemPosition = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist. The answer is a
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver; callers
   * pass 86400000 ms, which is 24 hours, or 0.
   */
  private void loadPlaylist(long maxAgeMilliseconds)
  {
    Intent newIntent = new Intent("com.galderia.Audio586159.PlaylistManager.action.LOAD", null, this, Audio586159_PlaylistManager.class);
    newIntent.putExtra("com.galderia.PlaylistManager.extra.FILENAME", "Audio586159_playlist.json");
    newIntent.putExtra("com.galderia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(newIntent);
  }

  private void fillTrackInfo(AudioItem item, AudioResult info)
  {
    String shoutcast;
    // info is compared by reference with AudioResult.empty(), the value passed when a stream
    // lookup failed or was skipped. Any other info appends the stream's song title after two line
    // separators and builds a status block.
    if ((info != null) && (info != AudioResult.empty()))
    {
      String newline = System.getProperty("line.separator");
      // Example: item title "Radio" with stream title "Song A" becomes "Radio", two line
      // separators, then "Song A"; an empty stream title leaves just "Radio".
      trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + newline + newline + info.getStreamTitle() : item.title;
      shoutcast = new StringBuilder()
          .append(getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(newline)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(newline)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
    }
    else
    {
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    // Artist, album and year are cleared on this path, so onPrepareDialog hides those three rows
    // and only title, status block and description can show.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Clears the task and pending item at once, so a save during the hand-off does not restart the
   * lookup, then on the UI thread swaps progress dialog 3 for info dialog 2 scrolled to the top.
   */
  private void showTrackInfo(final AudioItem item, final AudioResult info)
  {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          fillTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNotLastBadUrl(item.location);
        }
      });
    }
  }

  /**
   * Sequential mode restores the plain shuffle icon with the inactive tint. Shuffle keeps whatever
   * icon is set and uses the active tint, so the colour alone shows the mode.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (indicator != null)
    {
      int tint;
      switch (shuffleMode)
      {
      case SEQUENTIAL:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        tint = inactiveTint;
        break;
      case SHUFFLE:
        tint = activeTint;
        break;
      default:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        return;
      }
      indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to both the activity's list and the service's list, tints the indicator,
   * stores the mode name under "PLAYLIST_MODE" and shows the optional message.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }
    Playlist serviceList;
    if (audioService != null)
      serviceList = audioService.getPlaylist();
    else
      serviceList = null;
    if (serviceList != null)
    {
      serviceList.shuffleMode = mode;
      // The service's list is shuffled only when its order differs from ours. When both are the
      // same object, as after onServiceConnected adopts the service list, hasSameOrder holds and
      // the list is not shuffled a second time.
      if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || (!serviceList.hasSameOrder(playlist))))
        serviceList.shuffle();
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so getShuffleMode reads the new mode at once, for example
        // in onPrepareOptionsMenu.
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Off and all-tracks share the plain repeat icon and differ only in tint; one-track switches to
   * the repeat-one icon.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (indicator != null)
    {
      int tint;
      switch (repeatMode)
      {
      case OFF:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        tint = inactiveTint;
        break;
      case ONE_TRACK:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        tint = activeTint;
        break;
      case ALL_TRACKS:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
        tint = activeTint;
        break;
      default:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        return;
      }
      indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Sets the mode on the service and on the activity's list, then stores its name under
   * "REPEAT_MODE", which getRepeatMode reads back before anything else.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.repeatMode = mode;
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Both buttons share clickListener, which tells them apart by the which argument; a back press
   * or outside touch goes to cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only when the caller passes true and the
   * service is playing this activity's playlist; views are looked up lazily and cached in the
   * fields.
   */
  private void updatePlayPauseButtons(boolean updatePlayerIcon)
  {
    boolean showPauseButton = updatePlayerIcon && isPlayingCurrentPlaylist();
    if (playButton == null)
      playButton = ((ImageButton)findViewById(R.id.play));
    if (playButton != null)
    {
      if (showPauseButton)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (pauseButton != null)
    {
      if (showPauseButton)
      {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }

  private static boolean isPlaybackUiEnabled()
  {
    return true;
  }

  /**
   * False when the cache service is not bound or the name is empty; otherwise checks for the file
   * inside the service's cache directory.
   */
  private boolean isCachedFilePresent(String path)
  {
    return (cacheService != null) && (path != null) && (path.length() > 0) && new File(cacheService.getCacheDirectory(), path).exists();
  }

  private boolean isNotLastBadUrl(String url)
  {
    return (url != null) && !url.equals(lastBadHtml);
  }

  private static String formatTime(int msec)
  {
    return TimeFormat.format(msec);
  }

  /**
   * Stores the request, then on the positive button opens the system screen that grants permission
   * to modify system settings for this package, with request code 50. onActivityResult checks the
   * grant and carries on to the storage check.
   */
  private void requestWriteSettingsThenSet(int requestType, int position)
  {
    pendingRequestCode = requestType;
    pendingItemPosition = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case -1:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.galderia"));
          startActivityForResult(intent, 50);
          return;
        case -2:
        default:
          pendingRequestCode = -1;
          pendingItemPosition = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingItemPosition = -1;
      }
    });
  }

  // Keeps the service's current track and state when a reloaded playlist replaces the one it plays.
  private void sortByPlaylistEntries(Playlist newPlaylist)
  {
    // Does nothing without both the service and a new list. A service list that matches the old
    // one is replaced with only its player state carried over.
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null)
      {
        Playlist.prepare();
        // A service list that is not the old one and is not the same as the new one belongs to
        // another screen; the method returns before handing anything to the service.
        if (!serviceList.matches(playlist))
        {
          if (!serviceList.isSameAs(newPlaylist))
            return;
          // Keeps the service's own index when it still points at the service's current item.
          // Otherwise the item is searched in the new list, first as an item and then by location.
          // Example: service index -1, current item found at 5 in the new list, so the new list's
          // current index becomes 5.
          int index = serviceList.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
                index = newPlaylist.indexOf(currentItem.location);
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 0;
    }
  }

  /**
   * One Toast is reused, so a quick series of mode changes replaces the shown text rather than
   * queueing several toasts.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private static boolean isLoggingEnabled()
  {
    return false;
  }

  /**
   * -1 means no swatch colour. The primary colour then comes from the toolbar theme, and with no
   * toolbar theme activeTint keeps its previous value. The inactive tint is the theme's secondary
   * colour derived from activeTint, or activeTint itself. Playback controls, title and times get
   * the active tint; shuffle and repeat get the inactive one until their indicators are refreshed.
   */
  private void applyThemeColors(int primaryColor)
  {
    if (primaryColor == -1)
    {
      int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
        activeTint = primaryColor;
      }
    }
    else
    {
      activeTint = primaryColor;
    }
    inactiveTint = activeTint;
    int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
      inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeTint);
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null)
      playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null)
      pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setTextColor(activeTint);
    TextView currentView = (TextView)findViewById(R.id.time_current);
    if (currentView != null)
      currentView.setTextColor(activeTint);
    ImageView prevView = (ImageView)findViewById(R.id.prev);
    if (prevView != null)
      prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    ImageView nextView = (ImageView)findViewById(R.id.next);
    if (nextView != null)
      nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleView != null)
      shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null)
      repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    TextView totalView = (TextView)findViewById(R.id.time_total);
    if (totalView != null)
      totalView.setTextColor(activeTint);
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the position is valid,
   * the item is not a live stream and, for ringtones, that the device has telephony. Any failure
   * shows a toast; success hands item, folder and type to SetRingtoneService, which reports back
   * through SetRingtoneReceiver.
   */
  private void setAsSound(int position, int soundType)
  {
    if (isExternalStorageMounted())
    {
      if (playlist != null)
      {
        AudioItem audioItem;
        if (playlist.isValidIndex(position))
          audioItem = playlist.getItem(position);
        else
          audioItem = null;
        if (audioItem != null)
        {
          if (audioItem.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
          }
          if ((!hasTelephony()) && (soundType == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.galderia.SetRingtoneService.AUDIO_ITEM", audioItem);
          intent.putExtra("com.galderia.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
          intent.putExtra("com.galderia.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
  }

  /**
   * The view is found once and cached; onStop does not clear it.
   */
  private void setTotalTimeText(String fullTimeString)
  {
    if (totalTimeView == null)
      totalTimeView = ((TextView)findViewById(R.id.time_total));
    if (totalTimeView != null)
      totalTimeView.setText(fullTimeString);
  }

  private static boolean isNowPlayingEnabled()
  {
    return true;
  }

  /**
   * Moves the activity list's cursor first. Playback starts only when the adapter has an item at
   * that position and the service exists. Clearing trackTitleView makes refreshPlaybackUi look it
   * up again and rewrite the now-playing text.
   */
  private void playTrackAt(int position)
  {
    if (playlist != null)
      playlist.setCurrentIndex(position);
    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
    if (((adapter != null) ? (AudioItem)adapter.getItem(position) : null) != null && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 0;
      audioService.setAutoPlay(false);
      Intent newIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      newIntent.putExtra("com.galderia.extra.TRACK_INDEX", position);
      startService(newIntent);
      trackTitleView = null;
      // When not yet bound, the start intent is also used to bind, and onServiceConnected then
      // refreshes the controls instead of this method.
      if (!serviceBound)
      {
        bindPending = true;
        bindService(newIntent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackUi();
    }
  }

  private void setCurrentTimeText(String fullTimeString)
  {
    if (currentTimeView == null)
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    if (currentTimeView != null)
      currentTimeView.setText(fullTimeString);
  }

  private static boolean isCacheEnabled()
  {
    return false;
  }

  private static String getAudioEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Accepts only the sound types 1, 2 and 4. Any other value throws, for example 3 gives "Invalid
   * type: 3"; request type 3 is turned into 4 before it reaches here.
   */
  private String getSoundTypeName(int soundType)
  {
    int nameId;
    if (soundType != 4)
    {
      switch (soundType)
      {
      case 1:
        nameId = R.string.ringtone;
        break;
      case 2:
        nameId = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
      }
    }
    else
    {
      nameId = R.string.alarm_sound;
    }
    return getString(nameId);
  }

  private void setTrackTitle(String title)
  {
    statusText = title;
    if (trackTitleView == null)
      trackTitleView = ((TextView)findViewById(R.id.track_title));
    if (trackTitleView != null)
      trackTitleView.setText(title);
  }

  /**
   * Registers a template playlist (directory, modes, tag) as the manager's current one, then asks
   * the manager to fill it from the four resource arrays and save it as JSON. The reply is
   * PLAYLIST_EXPANDED or an ERROR broadcast, and either one stops the spinner started here.
   */
  private void expandPlaylist()
  {
    Intent newIntent = new Intent("com.galderia.Audio586159.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio586159_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.directoryName = "Audio586159/playlist_6";
    builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.tag = getClass().getName();
    Audio586159_PlaylistManager.setCurrentPlaylist(builder.build());
    newIntent.putExtra("com.galderia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio586159_track_files);
    newIntent.putExtra("com.galderia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio586159_track_titles);
    newIntent.putExtra("com.galderia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio586159_track_descriptions);
    newIntent.putExtra("com.galderia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio586159_track_types);
    newIntent.putExtra("com.galderia.PlaylistManager.extra.FILENAME", "Audio586159_playlist.json");
    newIntent.putExtra("com.galderia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(newIntent);
    startRefreshSpinner();
  }

  /**
   * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
   * the saved scroll row. Pending autoplay starts only when the service is stopped, or paused on a
   * different playlist, so a session already running is not interrupted.
   */
  private void refreshList()
  {
    if (recyclerView == null)
      return;
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio586159));
    }
    else
    {
      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }
    restoreListPosition();
    if ((playlist != null) && (audioService != null))
    {
      if (autoPlayTrack >= 0)
      {
        boolean matchPlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !matchPlaylist))
          playTrackAt(autoPlayTrack);
        // The launch index is consumed even when playback was not started, so it never fires a
        // second time.
        autoPlayTrack = -1;
      }
      else
      {
        // Returns before clearing autoPlayRequested only when it is already false.
        if (!autoPlayRequested)
          return;
        boolean matchPlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !matchPlaylist))
          playTrackAt(0);
      }
      autoPlayRequested = false;
    }
  }

  /**
   * Modes live in a preferences file with a fixed name, unlike the scroll position, which
   * getPreferences keeps per activity.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.galderia.AudioActivity", 0);
  }

  /**
   * The stored mode always wins while preferences exist, because loadSavedRepeatMode returns OFF
   * when nothing is stored; the playlist, service and OFF fallbacks apply only when getPrefs
   * returns null.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
    if (repeatMode == null)
    {
      if (playlist != null)
        repeatMode = playlist.repeatMode;
      else if (audioService != null)
        repeatMode = audioService.getRepeatMode();
      else
        repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  /**
   * Same order as getRepeatMode: the stored mode, or SEQUENTIAL when none is stored, and the
   * playlist or service value only when getPrefs returns null.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
    if (shuffleMode == null)
    {
      if (playlist != null)
        shuffleMode = playlist.shuffleMode;
      else if (audioService != null)
        shuffleMode = audioService.getShuffleMode();
      else
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  private Playlist.RepeatMode loadSavedRepeatMode()
  {
    SharedPreferences prefs = getPrefs();
    // valueOf throws IllegalArgumentException if the stored name is not a constant of the enum.
    return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }

  private Playlist.ShuffleMode loadSavedShuffleMode()
  {
    SharedPreferences prefs = getPrefs();
    return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  /**
   * Scrolls to the row stored by saveListPosition, or to row 0 when none is stored.
   */
  private void restoreListPosition()
  {
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null)
    {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }
  }

  private void saveListPosition()
  {
    if (layoutManager != null)
    {
      // -1 means no row is completely visible, for example while the list is empty; row 0 is
      // stored instead.
      int listIndexFirstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndexFirstVisibleItemPosition == -1)
        listIndexFirstVisibleItemPosition = 0;
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", listIndexFirstVisibleItemPosition);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * The guard behind most playback UI: true only when the service exists and plays a playlist
   * equal to this activity's list.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
  }

  private boolean canWriteSettings()
  {
    // Before API level 23 no separate grant is required, so it returns true.
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    // A missing telephony manager counts as having telephony; only phone type 0, meaning no radio,
    // returns false.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }

  private static boolean isExternalStorageMounted()
  {
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * If the menu has not been created yet, the request is stored in startProgressWhenReady and
   * onCreateOptionsMenu starts the spinner later.
   */
  private void startRefreshSpinner()
  {
    boolean pending;
    if (refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(refreshMenuItem);
      pending = false;
    }
    else
    {
      pending = true;
    }
    startProgressWhenReady = pending;
  }

  private void stopRefreshSpinner()
  {
    if (refreshMenuItem != null)
      MenuItemCompat.collapseActionView(refreshMenuItem);
    startProgressWhenReady = false;
  }

  /**
   * Looks up the seek bar again on each call, since onStop clears it. When the service plays this
   * playlist it sets range, position, times and title and starts the progress loop while playing;
   * otherwise everything resets to the no-track state.
   */
  private void refreshPlaybackUi()
  {
    seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (seekBar != null)
    {
      if ((audioService != null) && (isPlayingCurrentPlaylist()))
      {
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
          seekBar.setMax(audioService.getDuration());
          // The title is written only when the view was dropped (onStop, playTrackAt) or still
          // shows nothing or the no_track text, so the latest now-playing broadcast is not
          // overwritten.
          if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
            setTrackTitle(audioService.getNowPlayingText());
          int currentMsec = audioService.getCurrentPosition();
          String currentTimeString;
          if (currentMsec != -1)
          {
            seekBar.setProgress(currentMsec);
            currentTimeString = TimeFormat.format(currentMsec);
          }
          else
          {
            seekBar.setProgress(0);
            currentTimeString = "0:00";
          }
          setCurrentTimeText(currentTimeString);
          int totalMsec = audioService.getDuration();
          setTotalTimeText(totalMsec != -1 ? TimeFormat.format(totalMsec) : "0:00");
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
        }
        else
        {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // Only user drags seek the service, and only while it still plays this playlist; the
            // time text follows the drag either way.
            if (fromUser && (audioService != null))
            {
              if (isPlayingCurrentPlaylist())
                audioService.seekTo(progress);
              setCurrentTimeText(formatTime(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar bar)
          {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      hideLoadingText();
      // Redrawing the rows clears any playing marker left from a playlist the service no longer
      // plays.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
  }

  private void savePlaylist()
  {
    Intent newIntent = new Intent("com.galderia.Audio586159.PlaylistManager.action.SAVE", null, this, Audio586159_PlaylistManager.class);
    newIntent.putExtra("com.galderia.PlaylistManager.extra.FILENAME", "Audio586159_playlist.json");
    Audio586159_PlaylistManager.setCurrentPlaylist(playlist);
    startService(newIntent);
  }

  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  private void hideLoadingText()
  {
    if ((blinkHelper != null) && (currentTimeView != null))
    {
      blinkHelper.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Negative positions from the adapter are ignored.
   */
  @Override
  public final void onItemClick(int position)
  {
    if (position < 0)
      return;
    playTrackAt(position);
    getAudioEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry uses the row position as item id and the action as group id, which is how
   * onContextItemSelected finds both the row and the action.
   */
  @Override
  public final void onContextMenuCreate(ContextMenu menu, int position)
  {
    if ((playlist != null) && (playlist.isValidIndex(position)))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((ringtoneEnabled) && (hasTelephony()))
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if (notificationEnabled)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if (alarmEnabled)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if (shareEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      // Offline-cache entries, handled in onContextItemSelected as groups 11 to 19.
      if (cacheBound)
      {
        // The last argument is true only when this row is the service's current track on this
        // playlist and playback is not stopped.
        AudioCacheHelper.addOfflineEntries(menu, position, item, cacheService,
            (isPlayingCurrentPlaylist()) && (playlist.isCurrentIndex(position)) && (!audioService.isStopped()));
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio586159_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 50 is the request code of the write-settings screen. With the grant present the chain goes
    // on to the storage permission; without it the pending request is dropped.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((pendingRequestCode != -1) && (pendingItemPosition != -1))
          checkStoragePermissionThenSet(pendingRequestCode, pendingItemPosition);
      }
      else
      {
        pendingRequestCode = -1;
        pendingItemPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Play hands this playlist to the service and starts at its current index; pause and stop are
   * sent as service actions.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null)
      return;
    int viewId = view.getId();
    if (viewId == R.id.play)
    {
      if (audioService != null && playlist != null)
      {
        audioService.setPlaylist(playlist);
        audioService.playerType = 0;
        Intent newIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // Starts at the list's current index.
        newIntent.putExtra("com.galderia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        newIntent.putExtra("com.galderia.extra.PLAYER_TYPE", 0);
        startService(newIntent);
        getAudioEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (viewId == R.id.pause)
    {
      if (audioService != null)
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    }
    else if (viewId == R.id.stop)
    {
      if (audioService != null)
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }
    else if (viewId == R.id.prev)
    {
      // When the service plays another playlist, previous and next only move this list's cursor
      // and redraw the rows; nothing is played.
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (viewId == R.id.next)
    {
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null)
      {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (viewId == R.id.indicator_shuffle)
    {
      // Toggles between sequential and shuffle, based on the stored mode and not on the indicator.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (viewId == R.id.indicator_repeat)
    {
      // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each step.
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode)
      {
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

  /**
   * An item id of -1 is not one of the row entries built in onContextMenuCreate and goes to the
   * superclass; for the rest, the item id is the row position.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int listItemId = menuItem.getItemId();
    if (listItemId == -1)
      return super.onContextItemSelected(menuItem);
    int groupId = menuItem.getGroupId();
    // Track info opens progress dialog 3; its onPrepareDialog starts the lookup for
    // pendingTrackItem.
    if (groupId == 6)
    {
      if (playlist != null)
      {
        AudioItem infoItem = playlist.getItem(listItemId);
        if (infoItem != null)
        {
          pendingTrackItem = infoItem;
          showDialog(3);
        }
      }
      return true;
    }
    // Ringtone, notification and alarm first need permission to modify system settings, then
    // storage permission, and only then setAsSound.
    switch (groupId)
    {
    case 1:
      if (ringtoneEnabled)
      {
        if (canWriteSettings())
          checkStoragePermissionThenSet(1, listItemId);
        else
          requestWriteSettingsThenSet(1, listItemId);
      }
      break;
    case 2:
      if (notificationEnabled)
      {
        if (canWriteSettings())
          checkStoragePermissionThenSet(2, listItemId);
        else
          requestWriteSettingsThenSet(2, listItemId);
      }
      break;
    case 3:
      if (alarmEnabled)
      {
        if (canWriteSettings())
          checkStoragePermissionThenSet(3, listItemId);
        else
          requestWriteSettingsThenSet(3, listItemId);
      }
      break;
    case 4:
      if (shareEnabled)
      {
        Intent intent = null;
        if (playlist != null)
        {
          AudioItem shareTrackItem = playlist.getItem(listItemId);
          if (shareTrackItem != null)
          {
            String label = buildTrackLabel(shareTrackItem);
            // A track that yields no label is shared as the listening_to text built around the app
            // name.
            String message = label.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, listeningIndex)) : label;
            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", message);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (intent != null)
          startActivity(intent);
      }
      break;
    case 11:
      if (playlist != null)
      {
        AudioItem downloadItem = playlist.getItem(listItemId);
        if ((downloadItem != null) && (downloadItem.isDownloadable()) && (!downloadItem.type.isLiveStream()))
        {
          // Each PendingIntent gets its own request code from RequestCodes. PendingIntents
          // with equal intents and equal request codes are shared, and the extras of the later
          // one, such as TRACK_INDEX, would be ignored.
          int autoPlayRequestCode = RequestCodes.next();
          // The download is given a PendingIntent that starts AudioService with this track index
          // and playlist id, and that intent carries a second PendingIntent that loads the saved
          // playlist JSON.
          Playlist autoPlayPlaylist = playlist;
          String autoPlayTitle = downloadItem.title;
          Intent autoPlayIntent = new Intent("com.galderia.audio.action.PLAY", null, this, AudioService.class);
          autoPlayIntent.putExtra("com.galderia.extra.TRACK_INDEX", listItemId);
          autoPlayIntent.putExtra("com.galderia.extra.PLAYER_TYPE", 0);
          if (autoPlayPlaylist != null)
            autoPlayIntent.putExtra("com.galderia.extra.PLAYLIST_ID", autoPlayPlaylist.id);
          autoPlayIntent.putExtra("com.galderia.extra.PLAYLIST_MANAGER_PREFIX", Audio586159_PlaylistManager.getPreferencesName());
          if ((autoPlayTitle != null) && (!autoPlayTitle.isEmpty()))
            autoPlayIntent.putExtra("com.galderia.extra.TITLE", autoPlayTitle);
          Intent autoPlayLoadIntent = Audio586159_PlaylistManager.createLoadIntent(this, "Audio586159_playlist.json");
          autoPlayIntent.putExtra("com.galderia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), autoPlayLoadIntent, 0));
          PendingIntent autoPlayPI = PendingIntent.getService(this, autoPlayRequestCode, autoPlayIntent, 0);
          if (autoPlayPI != null)
          {
            // With the cache service bound the download is queued on it directly; otherwise the
            // service is started with a DOWNLOAD intent carrying the same autoplay PendingIntent.
            if (cacheService != null)
            {
              cacheService.download(downloadItem.location, false, true, autoPlayPI);
            }
            else
            {
              Intent downloadIntent = new Intent("com.galderia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.galderia.extra.FROM_URI", downloadItem.location);
              downloadIntent.putExtra("com.galderia.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.galderia.extra.AUTOPLAY_INTENT", autoPlayPI);
              startService(downloadIntent);
            }
            getAudioEventName();
            getActivityTitleForAnalytics();
            break;
          }
          // Reached only when no PendingIntent could be built; the download is not started.
          Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
        }
      }
      break;
    // Downloads without autoplay, through the bound cache service or, when unbound, a started
    // DOWNLOAD intent with AUTOPLAY false.
    case 12:
      if (playlist != null)
      {
        AudioItem item = playlist.getItem(listItemId);
        if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream()))
        {
          if (cacheService == null)
          {
            Intent downloadIntent = new Intent("com.galderia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.galderia.extra.FROM_URI", item.location);
            downloadIntent.putExtra("com.galderia.extra.AUTOPLAY", false);
            startService(downloadIntent);
            break;
          }
          cacheService.downloadFile(item.location);
        }
      }
      break;
    case 13:
      if ((playlist != null) && (cacheService != null))
      {
        AudioItem cancelItem = playlist.getItem(listItemId);
        if (cancelItem != null)
          cacheService.cancelDownload(cancelItem.location);
      }
      break;
    // Play and resume both restart the chosen row through playTrackAt.
    case 14:
    case 15:
      playTrackAt(listItemId);
      getAudioEventName();
      getActivityTitleForAnalytics();
      break;
    // Pause and stop act only on the row that is the service's current track on this playlist, so
    // a stale menu cannot pause a different track.
    case 16:
      if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(listItemId)))
      {
        audioService.playerType = 0;
        audioService.setAutoPlay(false);
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
      break;
    case 17:
      if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(listItemId)))
      {
        audioService.playerType = 0;
        audioService.setAutoPlay(false);
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      break;
    // Rewinding the current track seeks the service to 0. The cached size is reset to 0 whenever
    // the cache service is bound, and the rows are redrawn only when something changed.
    case 18:
      if ((audioService != null) && (playlist != null))
      {
        boolean refreshNeeded = false;
        if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(listItemId)))
        {
          audioService.playerType = 0;
          audioService.setAutoPlay(false);
          audioService.seekTo(0);
          if (cacheService != null)
            cacheService.setItemSize(playlist.getLocation(listItemId), 0);
          refreshNeeded = true;
        }
        else if (cacheService != null)
        {
          cacheService.setItemSize(playlist.getLocation(listItemId), 0);
          refreshNeeded = true;
        }
        if (refreshNeeded)
        {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
      break;
    // Deletes the cached copy through the bound service or, when unbound, a started DELETE intent.
    case 19:
      if (playlist != null)
      {
        AudioItem deleteItem = playlist.getItem(listItemId);
        if (deleteItem != null)
        {
          if (cacheService == null)
          {
            Intent deleteIntent = new Intent("com.galderia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.galderia.extra.FROM_URI", deleteItem.location);
            startService(deleteIntent);
            break;
          }
          cacheService.deleteCached(deleteItem.location);
        }
      }
      break;
    default:
      return super.onContextItemSelected(menuItem);
    }
    return true;
  }

  /**
   * Inflates the music controls and wires every control button to onClick, restores saved dialog
   * and menu state, then gets a playlist either from the manager or built directly from resources.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio586159_activity_title);
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // -1 leaves the inflated root with the id from its own layout, which onToolbarSwatchReady
      // later looks up as music_controls.
      stub.setInflatedId(-1);
      if (stub.inflate() == null)
        stub.setVisibility(View.GONE);
    }
    if (playButton == null)
      playButton = ((ImageButton)findViewById(R.id.play));
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton indicatorShuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (indicatorShuffleButton != null)
      indicatorShuffleButton.setOnClickListener(this);
    ImageButton indicatorRepeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (indicatorRepeatButton != null)
      indicatorRepeatButton.setOnClickListener(this);
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    boolean wasInTrackInfoDialog;
    if (savedInstanceState != null)
    {
      wasInTrackInfoDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = wasInTrackInfoDialog;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      // A saved pending item counts as an open info dialog even when the dialog itself was not
      // showing yet.
      pendingTrackItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (pendingTrackItem != null)
        wasInTrackInfoDialog = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      wasInTrackInfoDialog = false;
    }
    Intent intent = getIntent();
    // The launch extras are read only on a fresh start, so a recreated activity does not autoplay
    // again.
    if (intent != null && savedInstanceState == null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayRequested = false;
    // When the manager is idle, an expandable list is loaded from its saved JSON with a 24-hour
    // maximum age, or 0 while a track info dialog was open or being fetched; a plain list is built
    // straight from the four resource arrays and shown at once.
    if (!Audio586159_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio586159_track_types, R.array.Audio586159_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        loadPlaylist((!showingTrackInfo) && (!wasInTrackInfoDialog) ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.directoryName = "Audio586159/playlist_6";
        Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio586159_track_files, R.array.Audio586159_track_titles, R.array.Audio586159_track_descriptions, R.array.Audio586159_track_types);
        resourceBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.tag = getClass().getName();
        playlist = resourceBuilder.build();
        refreshList();
      }
    }
    else
    {
      // With the manager busy no new request is started; only the flags are restored, and the
      // spinner shows while it is expanding, since its broadcast will deliver the list.
      if (savedInstanceState == null)
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio586159_track_types, R.array.Audio586159_track_files);
      if (Audio586159_PlaylistManager.isExpanding(this))
        startRefreshSpinner();
    }
    // 3 is the music stream, so the hardware volume keys control playback volume on this screen.
    setVolumeControlStream(3);
    AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (defaultDisplay != null)
      lastRotation = defaultDisplay.getRotation();
    applyThemeColors(-1);
  }

  /**
   * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while info is
   * fetched. Any other id goes to the superclass.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    case 2:
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      // Both OK and cancel clear showingTrackInfo, so the dialog is not saved and reopened after
      // recreation.
      dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          showingTrackInfo = false;
        }
      }).create();
      break;
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          // Cancelling the progress dialog stops the running lookup and forgets the pending item,
          // so nothing reopens it after recreation.
          if (trackInfoTask != null)
          {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrackItem = null;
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
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // 2 asks for the share action to always appear in the toolbar, with a share icon.
    if (showShareAction)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(2);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh action exists only for expandable playlists; a spinner request made before this
    // point is replayed now.
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady)
        startRefreshSpinner();
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy()
  {
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    blinkHelper.stop();
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
    case R.id.goto_current_track:
      // Scrolls only when the service plays this playlist and is not stopped; otherwise a toast
      // says there is no current track.
      if (isPlayingCurrentPlaylist() && !audioService.isStopped())
        layoutManager.scrollToPosition(playlist.getCurrentIndex());
      else
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    // Saves the scroll position first, since expanding replaces the list and refreshList restores
    // it.
    case R.id.refresh:
      saveListPosition();
      expandPlaylist();
      getAudioEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share:
      String title = "";
      // Prefers the service's now-playing text, unless it is the no_track text, and appends the
      // current item's location when it is on the web; without a service track it uses this list's
      // current item, and with neither the app name.
      if ((audioService != null) && (audioService.hasTrack()))
      {
        String nowPlaying = audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track))))
          title = getString(R.string.listening_to, nowPlaying);
        AudioItem currentItem = audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.hasWebLocation()))
        {
          if (title.length() > 0)
            title = title + " ";
          title = title + currentItem.location;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        title = buildTrackLabel(playlist.getCurrentItem());
      }
      String message = title.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, listeningIndex)) : title;
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", message);
      startActivity(intent);
      handled = true;
      break;
    case R.id.shuffle_mode_off:
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop:
      if (audioService != null)
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    saveListPosition();
    retainingInstance = false;
  }

  /**
   * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the lookup for pendingTrackItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if ((showingTrackInfo) && (trackInfoView != null))
      {
        TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleView != null)
          titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        // Each section shows its heading, divider and text only when its field is non-empty, and
        // all three are hidden otherwise; the same pattern repeats for album, year, status block
        // and description.
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // Posted so the scroll happens after the dialog is laid out, restoring the offset
              // saved in onSaveInstanceState.
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
        return;
      }
    }
    else if (id == 3)
    {
      final AudioItem item = this.pendingTrackItem;
      if (item != null)
      {
        // Live streams go to StreamInfoTask unless the location equals the last failure; an error
        // remembers the location and still opens the dialog with AudioResult.empty().
        if (item.type.isLiveStream())
        {
          if (isNotLastBadUrl(item.location))
          {
            this.pendingTrackItem = item;
            StreamInfoTask shoutcastTask = new StreamInfoTask(new TrackInfoTask.Listener()
            {
              @Override
              public void onTrackInfo(AudioResult info)
              {
                showTrackInfo(item, info);
              }

              @Override
              public void onError(String url, int responseCode)
              {
                lastBadHtml = item.location;
                showTrackInfo(item, AudioResult.empty());
              }
            });
            trackInfoTask = shoutcastTask;
            shoutcastTask.execute(new String[] { item.location });
            return;
          }
          showTrackInfo(item, AudioResult.empty());
          return;
        }
        this.pendingTrackItem = item;
        // Shared by the asset and remote lookups: takes title, album, artist and year from the
        // result, falls back to the item title, and switches dialogs on the handler thread.
        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
        {
          @Override
          public void onTrackInfo(final AudioResult result)
          {
            final String title = result != null ? result.getStreamTitle() : null;
            final String album = result != null ? result.album : null;
            final String artist = result != null ? result.artist : null;
            final String year = result != null ? result.year : null;
            trackInfoTask = null;
            pendingTrackItem = null;
            if (handler != null)
            {
              handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  removeDialog(3);
                  trackInfoTitle = (title != null) && (title.length() > 0) ? title : item.title;
                  trackInfoAlbum = album;
                  trackInfoArtist = artist;
                  trackInfoYear = year;
                  trackInfoShoutcast = "";
                  trackInfoDescription = item.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                }
              });
            }
          }
        };
        // Asset tracks are read from the app's assets inside the playlist folder. Example: folder
        // "music" and file "a.mp3" open "music/a.mp3"; an empty or missing folder opens the file
        // name alone.
        if (item.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(listener);
          trackInfoTask = assetTask;
          try
          {
            String fileName = item.location;
            String folder = playlist != null ? playlist.audioFolder : null;
            String assetPath = (folder != null) && (!"".equals(folder)) ? folder + "/" + fileName : fileName;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            return;
          }
          catch (IOException e)
          {
            // When the asset cannot be opened, the dialog still opens with the item's title and
            // description and no extra metadata.
            e.printStackTrace();
            trackInfoTask = null;
            this.pendingTrackItem = null;
            if (handler != null)
            {
              handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  removeDialog(3);
                  fillTrackInfo(item, AudioResult.empty());
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                }
              });
            }
            return;
          }
        }
        FileInfoTask remoteTask = new FileInfoTask(listener);
        trackInfoTask = remoteTask;
        remoteTask.execute(new String[] { item.location });
        return;
      }
      // With no pending item there is nothing to look up, so the progress dialog is removed again.
      if (handler != null)
      {
        handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(3);
          }
        });
      }
    }
  }

  /**
   * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
   * reflects modes changed through the indicator buttons.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeItem != null)
    {
      SubMenu subMenu = shuffleModeItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem shuffleItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (shuffleItem != null)
          shuffleItem.setChecked(true);
      }
    }
    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null)
    {
      SubMenu subMenu = repeatModeItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
        case ONE_TRACK:
          itemId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          itemId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem repeatItem = subMenu.findItem(itemId);
        if (repeatItem != null)
          repeatItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The request code is the request type passed to checkStoragePermissionThenSet; 0 in
   * grantResults means granted, and the pending request is cleared whatever the result.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setAsSound(pendingItemPosition, 1);
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setAsSound(pendingItemPosition, 2);
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setAsSound(pendingItemPosition, 4);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    pendingRequestCode = -1;
    pendingItemPosition = -1;
  }

  /**
   * When coming back to an expandable list, a manager status of EXPANDED starts a new expansion
   * and SAVED reloads the JSON with the 24-hour maximum age.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdManager.reset();
      PlaylistStatus playlistStatus = Audio586159_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (playlistStatus == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  /**
   * Records that the activity is being recreated for a configuration change; onPause resets the
   * flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The dialog's scroll offset is read from the live view here, and the trackInfo fields are saved
   * even when no dialog shows.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null)
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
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
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the player service with a START intent unless already bound or binding, binds the cache
   * service once, registers the three local receivers, then redraws the controls from whatever
   * state is known.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if ((!serviceBound) && (!bindPending))
    {
      bindPending = true;
      Intent startIntent = new Intent("com.galderia.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.galderia.extra.PLAYER_TYPE", 0);
      bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBindRequested)
    {
      cacheBindRequested = true;
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.galderia.broadcast.STATE_CHANGED");
      filter.addAction("com.galderia.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.galderia.broadcast.POSITION_CHANGED");
      filter.addAction("com.galderia.broadcast.TRACK_CHANGED");
      filter.addAction("com.galderia.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
        broadcastManager.registerReceiver(audioReceiver, filter);
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.galderia.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.galderia.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
    }
    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.galderia.Audio586159.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.galderia.Audio586159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.galderia.Audio586159.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.galderia.Audio586159.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.galderia.Audio586159.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        broadcastManager.registerReceiver(playlistReceiver, filter);
    }
    refreshPlaybackUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache task, unbinds both services and unregisters the receivers. The cached title and seek bar
   * views are dropped so onStart looks them up again.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if ((playlistExpandable) && (!Audio586159_PlaylistManager.isSavingOrExpanding(this)))
      savePlaylist();
    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (cacheBindRequested)
    {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
    }
    if (serviceBound || bindPending)
    {
      unbindService(playerConnection);
      serviceBound = false;
      bindPending = false;
    }
    if (audioReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    stopRefreshSpinner();
  }

  /**
   * -1 means no light swatch; the dark swatch, or -1, then goes to applyThemeColors, which falls
   * back to the toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchLight, int swatchDark)
  {
    if (swatchLight != -1)
    {
      toolbarColor = swatchLight;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null)
        musicControls.setBackgroundColor(toolbarColor);
    }
    applyThemeColors(swatchDark);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.galderia.SetRingtoneService.RINGTONE_SET".equals(action))
        "com.galderia.SetRingtoneService.ERROR".equals(action);
    }
  }

  /**
   * Applies playlist manager results. A loaded or expanded list becomes the current list with the
   * stored modes, inherits the service's track position and is shown. A list that was not loaded
   * is expanded from resources, and an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean reset = true;
      if ("com.galderia.Audio586159.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // reset stays true only when a service exists and either has no playlist or has one equal
        // to the old list, so another screen's playback is never replaced.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist))))
          reset = false;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio586159_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          sortByPlaylistEntries(playlist);
          refreshList();
          updateModeIndicators();
          // A freshly loaded list is saved again right away.
          savePlaylist();
          if (reset)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }
          isPlaybackUiEnabled();
          refreshPlaybackUi();
          isLoggingEnabled();
          if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused) && (blinkHelper != null))
            blinkHelper.start();
          isCacheEnabled();
        }
        return;
      }
      if ("com.galderia.Audio586159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
        return;
      }
      if ("com.galderia.Audio586159.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist))))
          reset = false;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio586159_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          sortByPlaylistEntries(playlist);
          refreshList();
          updateModeIndicators();
          if (reset)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }
          isCacheEnabled();
        }
        stopRefreshSpinner();
        return;
      }
      if ((!"com.galderia.Audio586159.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
          && ("com.galderia.Audio586159.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String error = intent.getStringExtra("com.galderia.PlaylistManager.extra.STATUS");
        if (error != null)
        {
          // valueOf throws IllegalArgumentException for a status name that is not a PlaylistStatus
          // constant.
          PlaylistStatus status = PlaylistStatus.valueOf(error);
          switch (status)
          {
          case ERROR_EXPANDING:
            stopRefreshSpinner();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      isCacheEnabled();
    }
  }

  /**
   * Applies AudioService broadcasts to the controls; all of them are ignored unless the service
   * plays this activity's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist())
        return;
      if ("com.galderia.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.galderia.extra.STATE");
        intent.getIntExtra("com.galderia.extra.PLAYER_TYPE", 0);
        // valueOf throws IllegalArgumentException, or NullPointerException when the extra is
        // missing, so the service must send a valid state name.
        switch (AudioService.PlaybackState.valueOf(state))
        {
        case Preparing:
          if (audioService != null)
            setTrackTitle(audioService.getNowPlayingText());
          updatePlayPauseButtons(true);
          hideLoadingText();
          if (seekBar != null)
            seekBar.setProgress(0);
          setCurrentTimeText("0:00");
          break;
        case Stopped:
          if (seekBar == null)
            seekBar = ((SeekBar)findViewById(R.id.seekbar));
          if (seekBar != null)
            seekBar.setProgress(0);
          setCurrentTimeText("0:00");
          updatePlayPauseButtons(false);
          hideLoadingText();
          // On stop the title is cleared, unless it already shows the no_track text.
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
            setTrackTitle("");
          break;
        case Playing:
          isPlaybackUiEnabled();
          refreshPlaybackUi();
          updatePlayPauseButtons(true);
          hideLoadingText();
          break;
        case Paused:
          updatePlayPauseButtons(false);
          if (blinkHelper != null)
            blinkHelper.start();
          break;
        default:
          break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      if ("com.galderia.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.galderia.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(formatTime(position));
          return;
        }
        isLoggingEnabled();
        return;
      }
      if ("com.galderia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        isNowPlayingEnabled();
        String playText = intent.getStringExtra("com.galderia.extra.NOW_PLAYING_TEXT");
        if ((playText != null) && (playText.length() != 0))
        {
          // While the service is stopped and a title other than no_track is shown, new text is
          // replaced with an empty title; missing or empty text shows no_track.
          if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
            playText = "";
        }
        else
        {
          playText = getString(R.string.no_track);
        }
        setTrackTitle(playText);
        return;
      }
      if ((!"com.galderia.broadcast.TRACK_CHANGED".equals(action))
          && ("com.galderia.broadcast.ERROR".equals(action)))
      {
        String message = intent.getStringExtra("com.galderia.extra.ERROR_MESSAGE");
        if (message != null)
          setTrackTitle(message);
      }
    }
  }

  /**
   * Reconciles each playlist row's cache entry with the files on disk and with the service's
   * current track, off the main thread, and reports whether anything changed so onPostExecute can
   * redraw the list.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
  {
    Audio586159 activity;

    @Override
    protected final Boolean doInBackground(Void... params)
    {
      Playlist currentPlaylist = activity.playlist;
      AudioService audioService = activity.audioService;
      boolean changes = false;
      if ((currentPlaylist != null) && (activity.cacheService != null))
      {
        boolean storageAvailable = CacheSettings.isCacheEnabled();
        boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
        if (audioService != null)
        {
          boolean playlistMatch = currentPlaylist.isSameAs(audioService.getPlaylist());
          // When the service plays another playlist, currentItem is AudioItem.empty(), and
          // playlistMatch false keeps the current-track branch below from running.
          AudioItem currentItem = playlistMatch ? audioService.getCurrentItem() : AudioItem.empty();
          int listSize = currentPlaylist.size();
          changes = false;
          // The loop checks isCancelled on each row, so onStop's cancel ends it early.
          for (int i = 0; (i < listSize) && (!isCancelled()); i++)
          {
            AudioItem listItem = currentPlaylist.getItem(i);
            if (listItem != null)
            {
              String uri = listItem.location;
              boolean isSameTrack = listItem.isSameTrack(currentItem);
              if (activity.cacheService.hasItem(uri))
              {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                // A preloaded entry loses its flag when caching is off or its file is gone. A
                // downloaded entry is flagged when its file is present and reset to NONE
                // otherwise; both cases count as a change.
                if (cacheItem.preloaded)
                {
                  if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)))
                  {
                    activity.cacheService.setItemFlag(uri, false);
                    changes = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                    activity.cacheService.setItemFlag(uri, true);
                  else
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  changes = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // With auto-download on, queued downloadable non-live rows start downloading.
                // Otherwise a row still marked playing or streaming that is no longer the
                // service's current track is set to STOPPED.
                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((listItem.isDownloadable()) && (!listItem.type.isLiveStream()))
                    activity.cacheService.downloadFile(listItem.location);
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!playlistMatch) || (!isSameTrack)))
                {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changes = true;
                }
              }
              // The service's current track is marked STREAMING or PLAYING while playing and
              // PAUSED while paused; in any other state its entry is left as it is.
              if (playlistMatch && isSameTrack)
              {
                AudioCacheService service;
                CacheItem.CacheState newState;
                if (audioService.isPlaying())
                {
                  service = activity.cacheService;
                  if (audioService.isStreaming())
                    newState = CacheItem.CacheState.STREAMING;
                  else
                    newState = CacheItem.CacheState.PLAYING;
                }
                else
                {
                  if (!audioService.isPaused())
                    continue;
                  service = activity.cacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                service.setItemStatus(uri, newState);
                changes = true;
              }
            }
          }
        }
        else
        {
          // Without a bound player service only the file checks run; no playback states are
          // changed.
          int listSize = currentPlaylist.size();
          changes = false;
          for (int i = 0; (i < listSize) && (!isCancelled()); i++)
          {
            AudioItem listItem = currentPlaylist.getItem(i);
            if (listItem != null)
            {
              String uri = listItem.location;
              if (activity.cacheService.hasItem(uri))
              {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                if (cacheItem.preloaded)
                {
                  if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                    continue;
                  activity.cacheService.setItemFlag(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                    activity.cacheService.setItemFlag(uri, true);
                  else
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
                changes = true;
              }
            }
          }
        }
      }
      else if (currentPlaylist != null)
      {
        AudioCacheService service = activity.cacheService;
      }
      return changes;
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Boolean changes)
    {
      // Redraws only when the task was not cancelled, found changes and the list still exists.
      if ((!isCancelled()) && (changes) && (activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}
