package com.galderia;

import android.view.ContextMenu;

/**
 * Helper of the offline cache that a screen may hold; the screens leave it unset. It also adds the offline-cache
 * entries of the screens' track context menus.
 */
public class AudioCacheHelper
{
  /**
   * Adds the entries that the screens' onContextItemSelected handles as groups 11 to 19, for a downloadable track
   * that is not a live stream: Play now (15), Remove from offline library (18) and Delete (19) once it is
   * downloaded, Cancel download (13) while it is queued or downloading, else Download and play (11), Download (12)
   * and Play now (14); Pause (16) and Stop (17) while the service plays it.
   */
  static void addOfflineEntries(ContextMenu menu, int position, AudioItem item, AudioCacheService cacheService,
      boolean playing)
  {
    if (item == null || !item.isDownloadable() || item.type.isLiveStream())
    {
      return;
    }
    CacheItem.CacheState cacheState = cacheService.getCacheItem(item.location).state;
    if (cacheService.isDownloaded(item.location))
    {
      menu.add(15, position, 0, R.string.audio_context_menu_play_now);
      menu.add(18, position, 0, R.string.audio_context_menu_remove_from_offline);
      menu.add(19, position, 0, R.string.audio_context_menu_delete);
    }
    else if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING)
    {
      menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
    }
    else
    {
      menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
      menu.add(12, position, 0, R.string.audio_context_menu_download);
      menu.add(14, position, 0, R.string.audio_context_menu_play_now);
    }
    if (playing)
    {
      menu.add(16, position, 0, R.string.audio_context_menu_pause);
      menu.add(17, position, 0, R.string.audio_context_menu_stop);
    }
  }
}
