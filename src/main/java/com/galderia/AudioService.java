package com.galderia;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a screen's playlist with MediaPlayer: bundled assets from the list's audio folder, files downloaded
 * into the offline cache, remote files and live streams. It reports its state as local broadcasts and stays in
 * the foreground while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
  public enum PlaybackState { Preparing, Stopped, Playing, Paused }

  private static final String ACTION_PREFIX = "com.galderia.audio.action.";
  private static final String EXTRA_PREFIX = "com.galderia.extra.";
  private static final String BROADCAST_PREFIX = "com.galderia.broadcast.";
  private static final String CHANNEL_ID = "audio_playback";
  private static final int NOTIFICATION_ID = 1;

  /** The running service, which the playlist managers hand new versions of its list. */
  private static AudioService instance;

  /** The player the screens asked for; they all ask for 0. */
  public int playerType;

  private Playlist playlist;
  private AudioItem currentItem;
  private MediaPlayer mediaPlayer;
  private PlaybackState state = PlaybackState.Stopped;
  private boolean streaming;
  /** Whether a play that waits for its list to load starts once the list is in. */
  private boolean autoPlay;
  private String pendingPlaylistId;
  private int pendingTrackIndex;

  /**
   * A list loaded by a playlist manager replaces the same list in the running service, and starts a play that
   * was waiting for it.
   */
  public static void onPlaylistLoaded(Playlist playlist)
  {
    takeNewVersion(playlist);
  }

  /**
   * A list expanded by a playlist manager replaces the same list in the running service.
   */
  public static void onPlaylistExpanded(Playlist playlist)
  {
    takeNewVersion(playlist);
  }

  private static void takeNewVersion(final Playlist playlist)
  {
    new Handler(Looper.getMainLooper()).post(new Runnable()
    {
      @Override
      public void run()
      {
        AudioService service = instance;
        if (service == null || playlist == null)
        {
          return;
        }
        if (playlist.isSameAs(service.playlist))
        {
          service.setPlaylist(playlist);
        }
        if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId))
        {
          service.pendingPlaylistId = null;
          if (service.autoPlay)
          {
            service.setPlaylist(playlist);
            service.playAt(service.pendingTrackIndex);
          }
        }
      }
    });
  }

  public String getPlayAction()
  {
    return ACTION_PREFIX + "PLAY";
  }

  public String getPauseAction()
  {
    return ACTION_PREFIX + "PAUSE";
  }

  public String getStopAction()
  {
    return ACTION_PREFIX + "STOP";
  }

  public String getPreviousAction()
  {
    return ACTION_PREFIX + "PREVIOUS";
  }

  public String getNextAction()
  {
    return ACTION_PREFIX + "NEXT";
  }

  public Playlist getPlaylist()
  {
    return playlist;
  }

  /**
   * Takes a list, which shows the service's state from now on; the same list keeps its current track where the
   * new version has it.
   */
  public void setPlaylist(Playlist newPlaylist)
  {
    if (playlist != null && newPlaylist != null && playlist.isSameAs(newPlaylist) && currentItem != null)
    {
      int index = newPlaylist.indexOf(currentItem);
      if (index != -1)
      {
        newPlaylist.setCurrentIndex(index);
      }
    }
    if (playlist != null && playlist != newPlaylist)
    {
      playlist.playerState = PlaybackState.Stopped;
    }
    playlist = newPlaylist;
    if (playlist != null)
    {
      playlist.playerState = state;
    }
  }

  public AudioItem getCurrentItem()
  {
    return currentItem;
  }

  public PlaybackState getState()
  {
    return state;
  }

  public boolean isPlaying()
  {
    return state == PlaybackState.Playing;
  }

  public boolean isPaused()
  {
    return state == PlaybackState.Paused;
  }

  public boolean isStopped()
  {
    return state == PlaybackState.Stopped;
  }

  /** Whether the current track plays from the network rather than from a file here. */
  public boolean isStreaming()
  {
    return streaming && state != PlaybackState.Stopped;
  }

  /** Whether a track is ready to play or playing, with a position and duration. */
  public boolean hasTrack()
  {
    return state == PlaybackState.Playing || state == PlaybackState.Paused;
  }

  public String getNowPlayingText()
  {
    if (currentItem == null)
    {
      return "";
    }
    return currentItem.title != null && !currentItem.title.isEmpty() ? currentItem.title : currentItem.location;
  }

  /** The position in milliseconds, or -1 when unknown. */
  public int getCurrentPosition()
  {
    return hasTrack() ? mediaPlayer.getCurrentPosition() : -1;
  }

  /** The duration in milliseconds, or -1 when unknown, as for a live stream. */
  public int getDuration()
  {
    return hasTrack() ? mediaPlayer.getDuration() : -1;
  }

  public void seekTo(int milliseconds)
  {
    if (hasTrack())
    {
      mediaPlayer.seekTo(milliseconds);
      broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", milliseconds));
    }
  }

  public void setAutoPlay(boolean autoPlay)
  {
    this.autoPlay = autoPlay;
  }

  public Playlist.ShuffleMode getShuffleMode()
  {
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  public Playlist.RepeatMode getRepeatMode()
  {
    return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public void setRepeatMode(Playlist.RepeatMode repeatMode)
  {
    if (playlist != null)
    {
      playlist.repeatMode = repeatMode;
    }
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    instance = this;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
          getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }
  }

  @Override
  public void onDestroy()
  {
    release();
    instance = null;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return new ServiceBinder<>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action = intent != null ? intent.getAction() : null;
    if (getPlayAction().equals(action))
    {
      play(intent);
    }
    else if (getPauseAction().equals(action))
    {
      if (isPlaying())
      {
        mediaPlayer.pause();
        setState(PlaybackState.Paused);
      }
    }
    else if (getStopAction().equals(action))
    {
      stop();
    }
    else if (getPreviousAction().equals(action))
    {
      if (playlist != null && playlist.previous())
      {
        playAt(playlist.getCurrentIndex());
      }
    }
    else if (getNextAction().equals(action))
    {
      if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
      {
        playAt(playlist.getCurrentIndex());
      }
    }
    return START_NOT_STICKY;
  }

  /**
   * Plays the track at TRACK_INDEX, or resumes it when it is paused. A play for another list first has that
   * list loaded through the intent it carries.
   */
  private void play(Intent intent)
  {
    playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
    int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
    String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
    PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
    if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id)))
    {
      pendingPlaylistId = playlistId;
      pendingTrackIndex = index;
      autoPlay = true;
      try
      {
        loadIntent.send();
      }
      catch (PendingIntent.CanceledException e)
      {
        pendingPlaylistId = null;
      }
      return;
    }
    if (isPaused() && playlist != null && playlist.isCurrentIndex(index))
    {
      mediaPlayer.start();
      setState(PlaybackState.Playing);
      return;
    }
    playAt(index);
  }

  /**
   * Plays the track at index; -1, a list where no track was picked yet, plays its first track in play order.
   */
  private void playAt(int index)
  {
    if (index == -1 && playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
    {
      index = playlist.getCurrentIndex();
    }
    AudioItem item = playlist != null ? playlist.getItem(index) : null;
    if (item == null)
    {
      return;
    }
    playlist.setCurrentIndex(index);
    release();
    currentItem = item;
    mediaPlayer = new MediaPlayer();
    mediaPlayer.setOnPreparedListener(this);
    mediaPlayer.setOnCompletionListener(this);
    mediaPlayer.setOnErrorListener(this);
    broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
    broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
        .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
    setState(PlaybackState.Preparing);
    try
    {
      String cachedPath = cachedPath(item);
      streaming = false;
      if (item.isAsset())
      {
        String path = playlist.audioFolder != null ? playlist.audioFolder + "/" + item.location : item.location;
        try (AssetFileDescriptor asset = getAssets().openFd(path))
        {
          mediaPlayer.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        }
      }
      else if (cachedPath != null)
      {
        mediaPlayer.setDataSource(cachedPath);
      }
      else
      {
        streaming = item.hasWebLocation();
        mediaPlayer.setDataSource(item.location);
      }
      mediaPlayer.prepareAsync();
    }
    catch (IOException | RuntimeException e)
    {
      fail(e.getMessage() != null ? e.getMessage() : e.toString());
    }
  }

  /** The file of a track downloaded into the offline cache, or null. */
  private static String cachedPath(AudioItem item)
  {
    AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
    if (cache != null && cache.isDownloaded(item.location))
    {
      String path = cache.getItemPath(item.location);
      return new java.io.File(path).exists() ? path : null;
    }
    return null;
  }

  @Override
  public void onPrepared(MediaPlayer player)
  {
    player.start();
    setState(PlaybackState.Playing);
  }

  /**
   * At the end of a track the list moves on by its repeat and shuffle modes, or playback stops.
   */
  @Override
  public void onCompletion(MediaPlayer player)
  {
    if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED))
    {
      playAt(playlist.getCurrentIndex());
    }
    else
    {
      stop();
    }
  }

  @Override
  public boolean onError(MediaPlayer player, int what, int extra)
  {
    fail(getString(R.string.error_playing_track, getNowPlayingText()));
    return true;
  }

  private void fail(String message)
  {
    release();
    setState(PlaybackState.Stopped);
    broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
  }

  private void stop()
  {
    release();
    setState(PlaybackState.Stopped);
  }

  private void release()
  {
    if (mediaPlayer != null)
    {
      mediaPlayer.release();
      mediaPlayer = null;
    }
  }

  /**
   * Broadcasts the new state, which its list keeps for the screen's rows; the service is in the foreground
   * while it plays.
   */
  private void setState(PlaybackState newState)
  {
    state = newState;
    if (playlist != null)
    {
      playlist.playerState = newState;
    }
    if (newState == PlaybackState.Playing)
    {
      startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
          .setSmallIcon(android.R.drawable.ic_media_play)
          .setContentTitle(getString(R.string.listening_to, getNowPlayingText()))
          .setOngoing(true).build());
    }
    else if (newState == PlaybackState.Stopped)
    {
      stopForeground(true);
    }
    broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", newState.name())
        .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType));
  }

  private void broadcast(Intent intent)
  {
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
