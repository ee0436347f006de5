package com.brameto.lagufiveminutesoffline;

/** One track's entry in an AudioCacheMap. */
public final class CacheItem
{
  public enum CacheState
  {
    /**
     * Stored in the cache file by name(). Renaming one makes older files fail to load with ERROR.
     */
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
  }

  boolean downloaded;
  // The name of the downloaded file inside the map's directory; "" for none.
  String fileName = "";
  CacheState state = CacheState.NONE;
  int progress;

  static CacheItem empty()
  {
    return new CacheItem();
  }
}
