package com.galderia;

import android.content.Context;

/**
 * Display measurements used to lay out grids.
 */
public class DisplayHelper
{
  /**
   * Whether the number of grid columns may follow the view width: only when the screen width is known.
   *
   * @param context the current context.
   */
  public static boolean isResizable(Context context)
  {
    return getScreenWidth(context) > 0;
  }

  /**
   * Width of the screen in pixels.
   *
   * @param context the current context.
   */
  public static int getScreenWidth(Context context)
  {
    return context.getResources().getDisplayMetrics().widthPixels;
  }
}
