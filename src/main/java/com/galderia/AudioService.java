package com.galderia;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Plays a screen's playlist.
 */
public class AudioService extends Service
{
  public enum PlaybackState { Preparing, Stopped, Playing, Paused }

  /** The running service, which the playlist managers hand new versions of its list. */
  private static AudioService instance;

  private Playlist playlist;

  /**
   * A list loaded by a playlist manager replaces the same list in the running service.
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
        if (instance != null && playlist != null && playlist.isSameAs(instance.playlist))
        {
          instance.setPlaylist(playlist);
        }
      }
    });
  }

  public Playlist getPlaylist()
  {
    return playlist;
  }

  /**
   * Takes a list; the same list keeps its current track where the new version has it.
   */
  public void setPlaylist(Playlist newPlaylist)
  {
    if (playlist != null && newPlaylist != null && playlist.isSameAs(newPlaylist))
    {
      int index = newPlaylist.indexOf(playlist.getCurrentItem());
      if (index != -1)
      {
        newPlaylist.setCurrentIndex(index);
      }
    }
    playlist = newPlaylist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    instance = this;
  }

  @Override
  public void onDestroy()
  {
    instance = null;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return new ServiceBinder<>(this);
  }
}
