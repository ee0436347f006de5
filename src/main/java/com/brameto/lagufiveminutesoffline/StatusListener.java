package com.brameto.lagufiveminutesoffline;

/** Told each time an AudioCacheMap entry's state is set. */
interface StatusListener
{
  /**
   * Called even when status equals the previous state.
   */
  void onStatusChanged(String key, CacheItem.CacheState status);
}
