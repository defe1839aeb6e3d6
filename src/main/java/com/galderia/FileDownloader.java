/*
 * Downloads a URL into a file on the IntentService worker thread, one queued request at a time. It
 * writes first to a sibling .part file and renames it only once the whole body has arrived.
 * Cancels take a separate path: onStartCommand records them in a shared map as soon as they
 * arrive, and the worker checks that map before starting and after each read, so a running
 * download can stop mid-stream. Every outcome is sent as a local broadcast built by broadcast,
 * which copies the request's URL and cache filename so receivers can match it to its request.
 */
package com.galderia;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a URL to a file, one request at a time, reporting DOWNLOADING, PROGRESS and then one of DOWNLOADED,
 * CANCELLED or ERROR. A CANCEL request stops the downloads of its URL requested before it.
 */
public class FileDownloader extends IntentService
{
  private static final String ACTION_CANCEL = "com.galderia.FileDownloader.action.CANCEL";
  private static final String BROADCAST = "com.galderia.FileDownloader.broadcast.";
  private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.galderia.extra.AUDIO_CACHE_FILENAME";

  /** The time of the last cancel of each URL. */
  private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

  public FileDownloader()
  {
    super("FileDownloader");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // A cancel is taken at once, while a download may be running on the worker thread.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
    {
      // This is written on the main thread and read by the worker, hence the concurrent map. A
      // cancel without a timestamp stores Long.MAX_VALUE, which cancels every request for that
      // URL, earlier or later. A later cancel of the same URL replaces the earlier time.
      cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
          intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, Long.MAX_VALUE));
    }
    // The cancel intent is still queued for the worker; onHandleIntent drops it there.
    return super.onStartCommand(intent, flags, startId);
  }

  private boolean isCancelled(String fromUri, long timestamp)
  {
    Long cancelTime = cancelTimes.get(fromUri);
    // A request is cancelled when its URL's cancel time is at or after its own timestamp: a cancel
    // at 500 stops requests stamped 400 or 500 but not 600.
    return cancelTime != null && cancelTime >= timestamp;
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (ACTION_CANCEL.equals(intent.getAction()))
    {
      return;
    }
    String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
    String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
    // A request without a timestamp counts as 0, so any recorded cancel of its URL with a time of
    // 0 or more stops it.
    long timestamp = intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0L);
    File file = new File(toPath);
    File part = new File(toPath + ".part");
    try
    {
      if (isCancelled(fromUri, timestamp))
      {
        send(broadcast(intent, "CANCELLED"));
        return;
      }
      // An existing file is reused unless overwrite is asked. In that case nothing is fetched and
      // DOWNLOADED follows at once.
      if (!file.exists() || intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false))
      {
        send(broadcast(intent, "DOWNLOADING").putExtra(AudioCacheService.EXTRA_TO_PATH, toPath));
        if (!download(intent, fromUri, toPath, part, timestamp))
        {
          // A cancelled download leaves no partial file behind.
          part.delete();
          send(broadcast(intent, "CANCELLED"));
          return;
        }
        // Renaming only after a full body means the target path never holds a half-written
        // download.
        if (!part.renameTo(file))
        {
          throw new IOException("Unable to write " + toPath);
        }
      }
      // DOWNLOADED carries back the request's autoplay flag and PendingIntent unchanged, along
      // with the target path.
      Intent downloaded = broadcast(intent, "DOWNLOADED");
      downloaded.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
      downloaded.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
          intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
      downloaded.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
          (PendingIntent) intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
      send(downloaded);
    }
    catch (IOException e)
    {
      // Any I/O failure, including a non-200 status, a refused type or a failed rename, removes
      // the part file and reports ERROR with the exception's message.
      part.delete();
      send(broadcast(intent, "ERROR").putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage()));
    }
  }

  /**
   * @return false when the download was cancelled.
   */
  private boolean download(Intent intent, String fromUri, String toPath, File part, long timestamp) throws IOException
  {
    HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
    try
    {
      String accept = intent.getStringExtra("com.galderia.extra.ACCEPT_HEADER");
      if (accept != null)
      {
        connection.setRequestProperty("Accept", accept);
      }
      // Any status but 200 is an error, so a 204 or 206 also fails.
      int code = connection.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK)
      {
        throw new IOException("HTTP " + code + " for " + fromUri);
      }
      ArrayList<String> refused = intent.getStringArrayListExtra("com.galderia.extra.UNACCEPTABLE_MIME_TYPES");
      String type = connection.getContentType();
      // Only the media type before any parameters is compared: "audio/mpeg; charset=x" is checked
      // as "audio/mpeg". With no refusal list or no Content-Type header, every type passes.
      if (refused != null && type != null && refused.contains(type.split(";")[0].trim()))
      {
        throw new IOException("Unacceptable content type " + type + " for " + fromUri);
      }
      part.getParentFile().mkdirs();
      // Total is -1 when the server sends no length, and receivers get it as is.
      long total = connection.getContentLengthLong();
      long progress = 0;
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
      {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; )
        {
          // Checked before each write, so a cancel stops the copy within one buffer of up to 8192
          // bytes.
          if (isCancelled(fromUri, timestamp))
          {
            return false;
          }
          out.write(buffer, 0, n);
          progress += n;
          // One PROGRESS broadcast goes out per read, with the running byte count and the total.
          send(broadcast(intent, "PROGRESS").putExtra(AudioCacheService.EXTRA_TO_PATH, toPath)
              .putExtra("com.galderia.extra.PROGRESS_BYTES", progress)
              .putExtra("com.galderia.extra.TOTAL_BYTES", total));
        }
      }
      // A cancel that lands during the final read still counts, so even a complete body is
      // discarded.
      return !isCancelled(fromUri, timestamp);
    }
    finally
    {
      // Runs on every exit, including the early return on cancel.
      connection.disconnect();
    }
  }

  private Intent broadcast(Intent request, String name)
  {
    // The action is the prefix plus the outcome, e.g. com.galderia.FileDownloader.broadcast.ERROR,
    // in the default category.
    Intent broadcast = new Intent(BROADCAST + name);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    broadcast.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
    return broadcast;
  }

  private void send(Intent broadcast)
  {
    // Local broadcasts reach only receivers in this process.
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
