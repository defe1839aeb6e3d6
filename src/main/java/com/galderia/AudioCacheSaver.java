/*
 * Saves one registered cache map on the IntentService worker thread. onStartCommand first puts the
 * service in the foreground, and then the queued intent reaches onHandleIntent. That method finds
 * the map by file name, writes it and broadcasts the result locally.
 */
package com.galderia;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under a file name to that app-private file, in the foreground, and
 * reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
  public AudioCacheSaver()
  {
    super("AudioCacheSaver");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // The foreground notification is posted before the intent is queued, so it is up while the
    // file is written.
    startForeground(R.id.audio_download_notification, savingNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * The notification of a service that writes a cache file in the foreground.
   */
  static Notification savingNotification(Context context)
  {
    // AudioCacheUpdater shows the same notification under the same id.
    return new NotificationCompat.Builder(context, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download)
        .setContentTitle(context.getString(R.string.status_saving)).build();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    AudioCacheMap cache = AudioCacheService.findCache(fileName);
    String result = "SAVED";
    try
    {
      if (cache == null)
      {
        // A missing registration is turned into an IOException, so it takes the same ERROR path as
        // a failed write.
        throw new IOException("No cache registered as " + fileName);
      }
      cache.save(this, fileName);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      result = "ERROR";
    }
    Intent broadcast = new Intent("com.galderia.AudioCacheSaver.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
