/*
 * Checks how ColumnGridLayoutManager picks its span count from the width of the RecyclerView it is
 * attached to, under two screen configurations.
 */
package com.brameto.lagufiveminutesoffline;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest
{
  /**
   * A manager with a default of 3 spans is attached to a view laid out 1000 px wide, and its span
   * count is read back.
   */
  private static int spanCountFor1000PxWidth()
  {
    ColumnGridLayoutManager manager = new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), 3);
    RecyclerView view = new RecyclerView(RuntimeEnvironment.getApplication());
    view.layout(0, 0, 1000, 100);
    manager.onAttachedToWindow(view);
    return manager.getSpanCount();
  }

  // Screen 640 px over 3 spans aims at 213 px columns: 1000 px fits 5 columns of 200 px best.
  @Test
  @Config(qualifiers = "w640dp-h360dp-land-mdpi")
  public void landscapePicksTheCountClosestToTheColumnWidth()
  {
    assertEquals(5, spanCountFor1000PxWidth());
  }

  @Test
  @Config(qualifiers = "w360dp-h640dp-port-mdpi")
  public void portraitKeepsTheDefault()
  {
    // In portrait the default of 3 stands even at this width.
    assertEquals(3, spanCountFor1000PxWidth());
  }
}
