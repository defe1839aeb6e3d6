package com.galderia;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: it sets the screen's content view through the setContentView() template,
 * makes the toolbar the action bar and shows Up only when a parent screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
  /**
   * Tells whether any of a screen's parent screens is part of the app.
   */
  public static class ParentChecker
  {
    public boolean isReachable(Activity activity, String style)
    {
      if (activity instanceof AndromoActivity)
      {
        for (String className : ((AndromoActivity) activity).getParentClassNamesArray())
        {
          try
          {
            Class.forName(className);
            return true;
          }
          catch (ClassNotFoundException e)
          {
            // Not part of this app.
          }
        }
      }
      return false;
    }
  }

  /** The class names of the screens this one is opened from. */
  public abstract String[] getParentClassNamesArray();

  protected abstract boolean isParentReachable();

  protected abstract boolean isDetailActivity();

  /** Sets the screen's content view; it must hold R.id.toolbar when the toolbar is enabled. */
  protected abstract void setContentView();

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract boolean isToolbarEnabled();

  protected abstract boolean getHandleCustomWindowColor();

  /**
   * Called with the toolbar's colours once they are known; -1 means there are none.
   */
  protected void onToolbarSwatchReady(int vibrantColor, int vibrantColorTint)
  {
  }

  /** Called once a delayed ad may be loaded. */
  public void onDelayedAdLoad()
  {
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView();
    if (isToolbarEnabled())
    {
      setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
      getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
    }
  }

  protected void setToolbarTitle(int stringResId)
  {
    setTitle(stringResId);
  }

  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems)
  {
    return super.onCreateOptionsMenu(menu);
  }
}
