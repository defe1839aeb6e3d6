package com.galderia;

import android.os.AsyncTask;

/**
 * Finds a track's information off the main thread and hands it to its listener; null when it found none.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, AudioResult>
{
  public interface Listener
  {
    void onTrackInfo(AudioResult result);
  }

  private final Listener listener;

  protected TrackInfoTask(Listener listener)
  {
    this.listener = listener;
  }

  @Override
  protected void onPostExecute(AudioResult result)
  {
    listener.onTrackInfo(result);
  }
}
