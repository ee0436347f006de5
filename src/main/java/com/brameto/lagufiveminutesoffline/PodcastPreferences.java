package com.brameto.lagufiveminutesoffline;

import android.content.Context;

/**
 * The player preferences, kept in the app's shared preferences.
 */
public final class PodcastPreferences
{
  private PodcastPreferences() {}

  public static PlayerType getPlayerType(Context context)
  {
    // STREAM when unset. A stored name that is not a PlayerType makes valueOf throw
    // IllegalArgumentException.
    return PlayerType.valueOf(context.getSharedPreferences("com.brameto.lagufiveminutesoffline.PodcastPreferences", 0)
        .getString("PlayerType", PlayerType.STREAM.name()));
  }
}
