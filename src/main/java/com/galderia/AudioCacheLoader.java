/*
 * Runs on the IntentService worker thread, one intent at a time. The filename extra names both the
 * file that is read and the key the map is registered under. Every outcome ends in one local
 * broadcast whose action suffix names the result.
 */
package com.galderia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map from its app-private file, registers it with AudioCacheService under the file's name and
 * reports LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
  static final String EXTRA_MERGE_AND_DELETE = "com.galderia.extra.MERGE_AND_DELETE";

  public AudioCacheLoader()
  {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    // Stays LOADED only when load and registerCache both return without throwing.
    String result = "LOADED";
    try
    {
      AudioCacheService.registerCache(fileName,
          AudioCacheMap.load(this, fileName, AudioCacheService.getCacheCapacity()));
    }
    catch (FileNotFoundException e)
    {
      // A missing file is reported apart from other read or parse failures and is not logged.
      result = "FILE_NOT_FOUND";
    }
    catch (IOException e)
    {
      e.printStackTrace();
      result = "ERROR";
    }
    Intent broadcast = new Intent("com.galderia.AudioCacheLoader.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
    broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
