package com.brameto.lagufiveminutesoffline;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is outside this project: it only logs each event.
 */
public final class Analytics
{
  private Analytics() {}

  public static void logEvent(String category, String action, String label)
  {
    Log.d("Analytics", category + "/" + action + "/" + label);
  }
}
