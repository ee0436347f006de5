package com.brameto.lagufiveminutesoffline;

import android.content.Context;

/**
 * The station is the app itself: its id is the resource id of the app's label.
 */
public final class StationInfo
{
  private StationInfo() {}

  public static int getId(Context context)
  {
    // This is 0 when the label is a literal string rather than a resource.
    return context.getApplicationInfo().labelRes;
  }

  public static String getName(Context context, int stationId)
  {
    // An id of 0 or below gives an empty name.
    return stationId > 0 ? context.getString(stationId) : "";
  }
}
