package com.galderia;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread twice a second between start() and stop().
 */
public class BlinkHelper
{
  private static final long INTERVAL_MILLIS = 500;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable repeat;

  public BlinkHelper(final Runnable tick)
  {
    repeat = new Runnable()
    {
      @Override
      public void run()
      {
        tick.run();
        handler.postDelayed(this, INTERVAL_MILLIS);
      }
    };
  }

  public void start()
  {
    stop();
    handler.postDelayed(repeat, INTERVAL_MILLIS);
  }

  public void stop()
  {
    handler.removeCallbacks(repeat);
  }
}
