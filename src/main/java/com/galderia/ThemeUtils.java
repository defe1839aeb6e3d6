package com.galderia;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours and themes from a context's theme attributes.
 */
public class ThemeUtils
{
  public static int getThemeColor(Context context, int attr)
  {
    TypedArray values = context.obtainStyledAttributes(new int[] {attr});
    try
    {
      return values.getColor(0, 0);
    }
    finally
    {
      values.recycle();
    }
  }

  /** The resource an attribute names, or 0 when it names none. */
  public static int getThemeResourceId(Context context, int attr)
  {
    TypedValue value = new TypedValue();
    return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
  }

  public static Context createThemedContext(Context context, int themeResId)
  {
    return new ContextThemeWrapper(context, themeResId);
  }

  /** The theme's main text colour. */
  public static int getPrimaryColor(Context context)
  {
    return getThemeColor(context, android.R.attr.textColorPrimary);
  }

  /** The theme's secondary text colour, or the fallback when it has none. */
  public static int getSecondaryColor(Context context, int fallbackColor)
  {
    TypedValue value = new TypedValue();
    return context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true)
        ? getThemeColor(context, android.R.attr.textColorSecondary) : fallbackColor;
  }
}
