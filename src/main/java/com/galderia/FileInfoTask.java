/*
 * Reads a track's title, artist, album and year with MediaMetadataRetriever from a web URL or a
 * local path. Any runtime failure of the retriever becomes a null result, and the retriever is
 * released in every case. tags and release are static so other code can reuse them on its own
 * retriever.
 */
package com.galderia;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track in a file or on the web.
 */
public class FileInfoTask extends TrackInfoTask<String>
{
  public FileInfoTask(Listener listener)
  {
    super(listener);
  }

  @Override
  protected AudioResult doInBackground(String... locations)
  {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try
    {
      // Web locations go through the overload that takes request headers, here an empty map.
      if (locations[0].startsWith("http://") || locations[0].startsWith("https://"))
      {
        retriever.setDataSource(locations[0], new HashMap<String, String>());
      }
      else
      {
        retriever.setDataSource(locations[0]);
      }
      return tags(retriever);
    }
    catch (RuntimeException e)
    {
      return null;
    }
    finally
    {
      release(retriever);
    }
  }

  static AudioResult tags(MediaMetadataRetriever retriever)
  {
    String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
    AudioResult result = new AudioResult();
    result.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    result.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    result.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    // With none of the four tags present the result is AudioResult.empty(); otherwise a missing
    // title becomes an empty string.
    if (title == null && result.artist == null && result.album == null && result.year == null)
    {
      return AudioResult.empty();
    }
    result.streamTitle = title != null ? title : "";
    return result;
  }

  static void release(MediaMetadataRetriever retriever)
  {
    try
    {
      // Failures while releasing are swallowed so they cannot replace the result being returned.
      retriever.release();
    }
    catch (IOException | RuntimeException e)
    {
      // Nothing more to free.
    }
  }
}
