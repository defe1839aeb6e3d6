package com.galderia;

/**
 * Holds the offline cache's items, keyed by each track's source URL.
 */
public interface AdHolder
{
  /**
   * Told of each change of an item's status.
   */
  interface Listener
  {
    void onStatusChanged(String uri, CacheItem.CacheState state);
  }

  /** Sets the item's downloaded flag. */
  void setItemFlag(String fromUri, boolean flag);

  /** Sets the item's size in the offline library; 0 takes the item out of it, to be downloaded again. */
  void setItemSize(String fromUri, int size);

  void setItemStatus(String fromUri, CacheItem.CacheState state);

  void setItemSizeAndStatus(String fromUri, int size, CacheItem.CacheState state);

  /** The full path of the item's file, or "" when it has none. */
  String getItemPath(String fromUri);

  /** The name of the item's file in the cache directory, or "" when it has none. */
  String getItemFile(String fromUri);
}
