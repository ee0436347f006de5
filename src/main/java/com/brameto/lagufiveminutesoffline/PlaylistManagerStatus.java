package com.brameto.lagufiveminutesoffline;

/** What a playlist manager service is doing or last did; stored by name in its preferences. */
public enum PlaylistManagerStatus
{
  /**
   * Stored by name, so renaming a constant makes earlier stored values unreadable.
   */
  UNKNOWN,
  LOADING,
  ERROR_LOADING,
  CANCELLED_LOADING,
  STALE,
  FRESH,
  NOT_FOUND,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
