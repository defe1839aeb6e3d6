/*
 * Reads the tags of a track packed in the app's assets: the descriptor's start offset and length
 * point the retriever at that track inside the asset file, and FileInfoTask's helpers read the
 * tags and release the retriever.
 */
package com.galderia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled track's tags.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
  public AssetInfoTask(Listener listener)
  {
    super(listener);
  }

  @Override
  protected AudioResult doInBackground(AssetFileDescriptor... assets)
  {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    // Try-with-resources closes the descriptor whether reading succeeds or fails.
    try (AssetFileDescriptor asset = assets[0])
    {
      retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
      return FileInfoTask.tags(retriever);
    }
    catch (IOException | RuntimeException e)
    {
      // A failed read returns null instead of throwing.
      return null;
    }
    finally
    {
      FileInfoTask.release(retriever);
    }
  }
}
