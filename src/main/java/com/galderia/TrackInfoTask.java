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

    /**
     * The information could not be read from this URL; responseCode is the server's answer, -1 without one.
     */
    default void onError(String url, int responseCode)
    {
      onTrackInfo(null);
    }
  }

  protected final Listener listener;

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
