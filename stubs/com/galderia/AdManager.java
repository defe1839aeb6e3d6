package com.galderia;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in, not the real ad service: ads are not rebuilt. It lets the screens' ad calls run and shows no ad.
 */
public class AdManager
{
  public static void showContentAd(Activity activity, LinearLayout layout)
  {
    if (layout != null)
    {
      layout.setVisibility(View.GONE);
    }
  }

  public static void reset()
  {
  }
}
