package com.galderia;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title from the tags of a track in a file or on the web.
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
    if (title == null)
    {
      return AudioResult.empty();
    }
    AudioResult result = new AudioResult();
    result.streamTitle = title;
    return result;
  }

  static void release(MediaMetadataRetriever retriever)
  {
    try
    {
      retriever.release();
    }
    catch (IOException | RuntimeException e)
    {
      // Nothing more to free.
    }
  }
}
