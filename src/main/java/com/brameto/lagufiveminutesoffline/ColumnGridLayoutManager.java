/*
 * A GridLayoutManager that, in landscape, picks a column count whose column width comes close to
 * the width a column would have if the whole screen were split into the base span count. On attach
 * the count is recomputed, and if the RecyclerView has no width yet, a one-shot global layout
 * listener recomputes it after layout. In portrait, or when detached, the count passed in is
 * returned unchanged.
 */
package com.brameto.lagufiveminutesoffline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
  protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
  /**
   * Mirrors the last value given to setSpanCount and serves as the base count for each recompute.
   */
  protected int spanCount;

  public ColumnGridLayoutManager(Context context, int spanCount) {
    super(context, spanCount);
  }

  /**
   * Only counts from the base up to base + 8 are tried, and the loop stops at the first rise in
   * difference, so the result is never below the base; defaultSpanCount must be positive or the
   * division throws. Example: screen width 2000 and base 4 give a target of 500; with rvWidth
   * 1500, count 4 differs by 125 and count 5 by 200, so the result is 4.
   */
  protected final int computeSpanCount(int defaultSpanCount) {
      int resultSpanCount = defaultSpanCount;
      RecyclerView recyclerView = recyclerViewRef.get();
      if (recyclerView == null) {
        return defaultSpanCount;
      }
     // If the width is zero, then the view hasn't been
      // created yet so we have to wait until it is created
      if (recyclerView.getWidth() == 0) {
        // The listener calls computeSpanCount again once layout has given the view a width.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
        return defaultSpanCount;
      }
      // Workout how many columns we have
      Context context = recyclerView.getContext();
      if (ScreenUtils.isLandscape(context)) {
        int scaledItemWidth = ScreenUtils.getScreenWidth(context) / defaultSpanCount;
        int rvWidth = recyclerView.getWidth();
        int prevScoreDiff = Integer.MAX_VALUE;
        for (int i = 0; i < 9; ++i) {
          int tmpSpanCount = defaultSpanCount + i;
          int tmpScoreDiff = Math.abs((rvWidth / tmpSpanCount) - scaledItemWidth);
          if (tmpScoreDiff < prevScoreDiff) {
            prevScoreDiff = tmpScoreDiff;
            resultSpanCount = tmpSpanCount;
          } else if (tmpScoreDiff > prevScoreDiff) {
            // if we are re-increasing diff now it means
            // we aren't converging towards minimum diff
            // we have reached the closest match already
            break;
          }
        }
      } else {
        recyclerView.getWidth();
      }
   return resultSpanCount;
  }

  @Override
  public void onAttachedToWindow(RecyclerView view) {
    super.onAttachedToWindow(view);
    // Held weakly so the manager does not keep the view alive; clearing it on detach makes
    // computeSpanCount fall back to the count passed in.
    recyclerViewRef = new WeakReference<>(view);
    setSpanCount(computeSpanCount(spanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);
    recyclerViewRef = new WeakReference<>(null);
  }

  @Override
  public void setSpanCount(final int spanCount) {
    super.setSpanCount(spanCount);
    this.spanCount = spanCount;
  }

  protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private RecyclerView recyclerView;

    public SpanUpdateListener(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    @Override
    public final void onGlobalLayout() {
      // remove our self from future notifications
      final RecyclerView recyclerView = this.recyclerView;
      // Before API 16 the removal method had the older name; removing the listener here makes it
      // fire only once.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
          recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
          recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
      // update the span count
      ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
    }
  }
}
