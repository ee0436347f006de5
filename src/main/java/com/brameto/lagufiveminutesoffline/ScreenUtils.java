/*
 * Reads the orientation and display width from the context's resources at call time, so the
 * results change after a rotation.
 */
package com.brameto.lagufiveminutesoffline;

import android.content.Context;
import android.content.res.Configuration;

public final class ScreenUtils
{
  private ScreenUtils() {}

  public static boolean isLandscape(Context context)
  {
    return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
  }

  public static int getScreenWidth(Context context)
  {
    return context.getResources().getDisplayMetrics().widthPixels;
  }
}
