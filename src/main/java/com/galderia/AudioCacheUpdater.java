/*
 * Handles one finished download per intent on the IntentService worker thread. It uses the map
 * registered under the file name, else loads it from disk, else starts an empty one. It then marks
 * the key as downloaded at the given path and saves the file. The reply is one local broadcast
 * carrying the key, with the action switched to ERROR on any IOException.
 */
package com.galderia;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in another cache file's map, in the foreground, saves that file and reports
 * SAVED (echoing the autoplay extras) or ERROR.
 */
public class AudioCacheUpdater extends IntentService
{
  private static final String EXTRA_KEY = "com.galderia.extra.KEY";
  private static final String EXTRA_PATH = "com.galderia.extra.PATH";

  public AudioCacheUpdater()
  {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    startForeground(R.id.audio_download_notification, AudioCacheSaver.savingNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String fileName = intent.getStringExtra("com.galderia.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra(EXTRA_KEY);
    String path = intent.getStringExtra(EXTRA_PATH);
    // The action starts as SAVED and is replaced only in the catch. The path and autoplay extras
    // are added after the save, so only a success broadcast carries them.
    Intent broadcast = new Intent("com.galderia.AudioCacheUpdater.broadcast.SAVED");
    try
    {
      AudioCacheMap cache = AudioCacheService.findCache(fileName);
      if (cache == null)
      {
        try
        {
          cache = AudioCacheMap.load(this, fileName, AudioCacheService.getCacheCapacity());
        }
        catch (FileNotFoundException e)
        {
          // Only a missing file starts a new empty map; other read errors still fail the update.
          cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        }
      }
      // The flag, the DOWNLOADED status and the file name are set in turn, and each setter may
      // evict least recently used entries when the map is over capacity.
      cache.setItemFlag(key, true);
      cache.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
      cache.setItemPath(key, path);
      cache.save(this, fileName);
      broadcast.putExtra(EXTRA_PATH, path);
      broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
      broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
          (PendingIntent) intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
    }
    catch (IOException e)
    {
      e.printStackTrace();
      broadcast.setAction("com.galderia.AudioCacheUpdater.broadcast.ERROR");
    }
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_KEY, key);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
