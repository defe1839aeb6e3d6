package com.galderia;

import android.content.Context;

/**
 * Facts about the app.
 */
public class AppUtils
{
  /**
   * The app's name as the launcher shows it; every theme shows the same name.
   */
  public static String getAppName(Context context, int themeIndex)
  {
    return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
  }

  /**
   * The app's theme.
   */
  public static int getThemeId(Context context)
  {
    return context.getApplicationInfo().theme;
  }
}
