package com.galderia;

/**
 * The offline cache's settings.
 */
public class CacheSettings
{
  /** Tracks may be downloaded into the offline cache and deleted from it. */
  public static boolean isCacheEnabled()
  {
    return true;
  }

  /** Tracks left queued are downloaded when a screen syncs its list with the cache. */
  public static boolean isAutoDownloadEnabled()
  {
    return true;
  }
}
