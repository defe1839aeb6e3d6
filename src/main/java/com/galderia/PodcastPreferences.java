/*
 * Reads the user's chosen player type from the default shared preferences.
 */
package com.galderia;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's choices for playing podcasts.
 */
public class PodcastPreferences
{
  public static PlayerType getPlayerType(Context context)
  {
    // Unset gives STREAM; a stored name matching no PlayerType makes valueOf throw.
    return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
        .getString("player_type", PlayerType.STREAM.name()));
  }
}
