/*
 * Fetches the status page from the root of a stream's server and parses its comma-separated line
 * into an AudioResult, returning null on any read or number error. doInBackground stores the URL
 * and HTTP status in fields. onPostExecute passes them to the listener's onError when the result
 * is null and leaves successful results to TrackInfoTask.
 */
package com.galderia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream server's status page /7.html, one line "current listeners, status, peak, max, unique
 * listeners, bitrate, song title", into an AudioResult.
 */
public class StreamInfoTask extends TrackInfoTask<String>
{
  private String url;
  /**
   * Stays -1 when no response code was obtained.
   */
  private int responseCode = -1;

  public StreamInfoTask(Listener listener)
  {
    super(listener);
  }

  @Override
  protected AudioResult doInBackground(String... streamUrls)
  {
    try
    {
      url = streamUrls[0];
      URL stream = new URL(url);
      HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
      // Stream servers answer the status page only to a browser.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      // Read before the body, so a non-success status is kept even when getInputStream then throws
      // and the result is null.
      responseCode = connection.getResponseCode();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (InputStream in = connection.getInputStream())
      {
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; )
        {
          bytes.write(buffer, 0, n);
        }
      }
      finally
      {
        connection.disconnect();
      }
      String page = bytes.toString(StandardCharsets.UTF_8.name());
      // Drops everything up to <body> and from </body> on, leaving only the data line.
      String line = page.replaceAll("(?s).*<body>", "").replaceAll("(?s)</body>.*", "").trim();
      // The limit of 7 keeps commas in the title: "3,1,10,100,5,128,Artist, Song" yields the title
      // "Artist, Song". Fewer than seven fields gives null.
      String[] values = line.split(",", 7);
      if (values.length < 7)
      {
        return null;
      }
      AudioResult result = new AudioResult();
      result.currentListeners = Integer.parseInt(values[0].trim());
      result.streamStatus = Integer.parseInt(values[1].trim());
      result.peakListeners = Integer.parseInt(values[2].trim());
      result.maxListeners = Integer.parseInt(values[3].trim());
      result.uniqueListeners = Integer.parseInt(values[4].trim());
      result.bitrate = Integer.parseInt(values[5].trim());
      result.streamTitle = values[6].trim();
      return result;
    }
    catch (IOException | NumberFormatException e)
    {
      return null;
    }
  }

  /**
   * A page that could not be read is reported as an error.
   */
  @Override
  protected void onPostExecute(AudioResult result)
  {
    if (result == null)
    {
      listener.onError(url, responseCode);
    }
    else
    {
      super.onPostExecute(result);
    }
  }
}
