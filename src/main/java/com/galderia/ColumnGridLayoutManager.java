package com.galderia;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Class that supports dynamic re-sizing of number of columns in a RecyclerView
 * based on screen size when using a GridLayoutManager.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
  /**
   * Number of spans/columns in this layout manager.
   */
  protected int spanCount;

  /**
   * Weak reference to the recycler view, to prevent temporary
   * context leaks.
   */
  protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

  /**
   * Span count given at construction, used as the base of every calculation.
   */
  private final int defaultSpanCount;

  /**
   * Constructor for grid layout manager that resizes columns using the default
   * span count specified.
   *
   * @param context the current context.
   * @param spanCount the default number of columns or spans in view.
   */
  public ColumnGridLayoutManager(Context context, int spanCount)
  {
    // The superclass constructor calls the overridden setSpanCount, so the spanCount field already
    // holds the initial count.
    super(context, spanCount);
    this.defaultSpanCount = spanCount;
  }

  /**
   * The grid number of columns will be recomputed when recycler view
   * is attached to window.
   *
   * @param recyclerView the recycler view the window is attached to.
   */
  @Override
  public void onAttachedToWindow(RecyclerView recyclerView)
  {
    super.onAttachedToWindow(recyclerView);

    recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
    // The initial count is both the fallback and the base of the calculation.
    setSpanCount(computeSpanCount(defaultSpanCount));
  }

  /**
   * Drops the reference to the recycler view when it is detached from the window.
   *
   * @param recyclerView the recycler view being removed.
   */
  @Override
  public void onDetachedFromWindow(RecyclerView recyclerView,
                                   RecyclerView.Recycler recycler)
  {
    super.onDetachedFromWindow(recyclerView, recycler);

    recyclerViewRef = new WeakReference<>(null);
  }

  /**
   * Sets the span count and remembers it.
   */
  @Override
  public void setSpanCount(int spanCount)
  {
    super.setSpanCount(spanCount);
    this.spanCount = spanCount;
  }

  /**
   * Computes the number of spans/columns to present.
   *
   * @param spanCount the default span count to use if calculations fail.
   */
  protected final int computeSpanCount(int spanCount)
  {
    // chk weak reference to view is not gone
    RecyclerView view = recyclerViewRef.get();
    if (view == null)
    {
      return spanCount;
    }

    // if width is not initialized, then configure class to
    // get width after it has been initialized
    if (view.getWidth() == 0)
    {
      // Before the first layout the width is 0. The listener recomputes the count once layout has
      // happened.
      view.getViewTreeObserver()
          .addOnGlobalLayoutListener(new SpanCountUpdater(view));
      return spanCount;
    }

    Context activity = view.getContext();

    // re-size columns if supported
    if (DisplayHelper.isResizable(activity))
    {
      int screenWidth = view.getWidth();
      // The target column width is the screen width divided by the given count. For example,
      // screen 1080 with count 2 gives a target of 540. In a 1600-wide view, 2 columns give diff
      // 260, 3 give 7 and 4 give 140, so the loop stops at 4 and returns 3.
      int columnWidth = DisplayHelper.getScreenWidth(activity) / spanCount;

      int oldDiff = Integer.MAX_VALUE;
      int newDiff = Integer.MAX_VALUE;
      int columnCount = spanCount;
      final int MAX_COLUMNS_TO_TRY = 9;
      // At most counts spanCount to spanCount+8 are tried. The loop stops at the first worse
      // result, and ties keep searching.
      for (int i = 0; i < MAX_COLUMNS_TO_TRY; i++)
      {
        int newColumnCount = spanCount + i;
        newDiff = screenWidth / newColumnCount;
        newDiff = Math.abs(newDiff - columnWidth);
        if (newDiff < oldDiff)
        {
          oldDiff = newDiff;
          columnCount = newColumnCount;
        }
        else if (newDiff > oldDiff)
        {
          break;
        }
      }

      return columnCount;
    }
    else
    {
      // otherwise just use default number of columns
      int screenWidth = view.getWidth();
      return spanCount;
    }
  }

  /**
   * {@link android.view.ViewTreeObserver.OnGlobalLayoutListener} used
   * to dynamically compute span count based on dimensions of parent window.
   */
  protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
  {
    private RecyclerView view;

    /**
     * Constructor.
     *
     * @param view the recycler view that needs its layout managed.
     */
    public SpanCountUpdater(RecyclerView view)
    {
      this.view = view;
    }

    /**
     * When global layout has occurred, recompute the span count
     * based on dimensions of parent view.
     */
    @Override
    public final void onGlobalLayout()
    {
      // stop re-rendering
      View view = this.view;
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
      {
        // The listener is removed first so it runs only once. Otherwise the layout caused by
        // setSpanCount would call it again.
        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      }
      else
      {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }

      GridLayoutManager layoutManager = (GridLayoutManager)this.view.getLayoutManager();
      // The initial count is used, so the result does not build on the most recently set count.
      layoutManager.setSpanCount(computeSpanCount(defaultSpanCount));
    }
  }
}
