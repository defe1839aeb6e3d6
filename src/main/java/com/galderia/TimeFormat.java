package com.galderia;

import java.util.Locale;

/**
 * Formats playing times.
 */
public class TimeFormat
{
  /**
   * "m:ss", such as "0:00" or "61:05"; a negative time is "0:00".
   */
  public static String format(int millis)
  {
    int seconds = Math.max(millis, 0) / 1000;
    return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
  }
}
