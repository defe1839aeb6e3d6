/*
 * Handles one request on the worker thread. It opens the track from the assets (inside the list's
 * folder when one is given) or from its URL, writes it to the public alarms, notifications or
 * ringtones folder through the media store, and sets the new entry as the system default for the
 * requested type. The copy happens before the media-store insert on older Android and after it
 * from Android 10. Exactly one broadcast is sent per request: RINGTONE_SET on success, or ERROR if
 * any step threw.
 */
package com.galderia;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to external storage, adds it to the media store and makes it the default ringtone,
 * notification or alarm sound, then broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService
{
  private static final String PREFIX = "com.galderia.SetRingtoneService.";

  public SetRingtoneService()
  {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
    String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
    // A missing type means a ringtone.
    int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    Intent result = new Intent(PREFIX + "RINGTONE_SET");
    try (InputStream in = item.isAsset()
        ? getAssets().open(folder != null ? folder + "/" + item.location : item.location)
        : new URL(item.location).openStream())
    {
      // Any type but alarm or notification lands in the ringtones folder.
      String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
          : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
          : Environment.DIRECTORY_RINGTONES;
      // The file name is the last path segment: "sounds/bell.mp3" gives "bell.mp3", and a location
      // without a slash is used whole.
      String name = item.location.substring(item.location.lastIndexOf('/') + 1);
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
      values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
      values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      // Only the pre-Android 10 branch writes to this path.
      File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      {
        // From Android 10 the media store writes the file in its own folder.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
      }
      else
      {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file))
        {
          copy(in, out);
        }
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
      }
      // Before Android 10 the row points at the file already written. From Android 10 it reserves
      // an entry whose content is written next.
      Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
      if (uri == null)
      {
        throw new IOException("The media store did not take " + name);
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      {
        // On Android 10 and later the input stream is still unread here, so the whole track goes
        // into the media store's file.
        try (OutputStream out = getContentResolver().openOutputStream(uri))
        {
          copy(in, out);
        }
      }
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
    catch (IOException | RuntimeException e)
    {
      e.printStackTrace();
      // Swapping the action turns the single broadcast into ERROR.
      result.setAction(PREFIX + "ERROR");
    }
    result.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }

  private static void copy(InputStream in, OutputStream out) throws IOException
  {
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) != -1; )
    {
      out.write(buffer, 0, n);
    }
  }
}
