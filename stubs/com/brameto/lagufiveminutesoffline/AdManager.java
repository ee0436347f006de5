package com.brameto.lagufiveminutesoffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is outside this project: it shows no ads and leaves the ad
 * area empty.
 */
public final class AdManager
{
  private AdManager() {}

  public static void loadBanner(Activity activity, LinearLayout adLayout) {}

  public static void onActivityRestart() {}
}
