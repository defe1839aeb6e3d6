package com.galderia;

/**
 * One track's record in the offline cache.
 */
public class CacheItem
{
  public enum CacheState
  {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
  }

  private static final CacheItem EMPTY = new CacheItem();

  public CacheState state = CacheState.NONE;
  /** Set while the track's file is downloaded and kept. */
  public boolean preloaded;
  /** The name of the track's file in the cache directory. */
  public String fileName = "";
  public int size;

  public static CacheItem empty()
  {
    return EMPTY;
  }
}
