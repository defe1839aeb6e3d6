package com.galderia;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Enables multi-line checkboxes in settings window.
 */
public class CustomCheckboxPreference extends CheckBoxPreference
{
  /**
   * Constructor
   * 
   * @param context current application context
   */
  public CustomCheckboxPreference(Context context)
  {
    super(context);
  }

    
  /**
   * Constructor
   * 
   * @param context current application context
   * @param attrs attributes for checkbox
   */
  public CustomCheckboxPreference(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
    

  /**
   * Constructor
   * 
   * @param context current application context
   * @param attrs attributes for checkbox
   * @param defStyle the style to apply to widget
   */  
  public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  
  /**
   * Constructor
   * 
   * @param context current application context
   * @param attrs attributes for checkbox
   * @param defStyleAttr attributes for checkbox style
   * @param defStyleRes the style to apply to widget
   */  
  public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
  {
    super(context, attrs, defStyleAttr, defStyleRes);
  }


  /**
   * When binding view holder, force text to not be all on one line.
   */
  @Override
  public final void onBindViewHolder(PreferenceViewHolder holder)
  {
    // The superclass binds the views first. Changing the title before that would be overwritten.
    super.onBindViewHolder(holder); 

    // set to wrap preference text to multiple lines in settings menu
    TextView titleView = (TextView)holder.findViewById(android.R.id.title); 
    // A layout without a view using android.R.id.title gives null here.
    if (titleView != null)
    {
      // This lets long preference titles wrap over several lines instead of being cut off.
      titleView.setSingleLine(false);
    }
  }
}
