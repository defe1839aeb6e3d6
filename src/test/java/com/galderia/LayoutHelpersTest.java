/*
 * Checks under Robolectric that ColumnGridLayoutManager sets its column count from the view's
 * width when attached, and that CustomCheckboxPreference lifts the single-line limit on its title
 * when bound.
 */
package com.galderia;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutHelpersTest
{
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void gridColumnsFollowTheViewWidth()
  {
    // The screen is 320 pixels wide: two columns aim at 160 pixels each, which a 640-wide view fits 4 times.
    ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 2);
    RecyclerView view = new RecyclerView(context);
    view.setLayoutManager(manager);
    view.layout(0, 0, 640, 400);
    manager.onAttachedToWindow(view);
    assertEquals(4, manager.getSpanCount());
    // Attached again, it counts from the given two columns, not from the four it has.
    manager.onAttachedToWindow(view);
    assertEquals(4, manager.getSpanCount());
  }

  @Test
  public void checkboxTitleWrapsOverSeveralLines()
  {
    LinearLayout row = new LinearLayout(context);
    TextView title = new TextView(context);
    // The preference looks up its title view by android.R.id.title, so the row must use that id.
    title.setId(android.R.id.title);
    title.setSingleLine(true);
    row.addView(title);
    CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
    preference.setTitle("A long title");
    // setSingleLine(true) above limits the title to one line; binding must lift that limit to
    // Integer.MAX_VALUE, which means no limit.
    preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
    assertEquals("A long title", title.getText().toString());
    assertEquals(Integer.MAX_VALUE, title.getMaxLines());
  }
}
