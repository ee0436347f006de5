package com.brameto.lagufiveminutesoffline;

/** The cache settings: caching and the automatic download of queued tracks are on by default. */
final class CacheSettings
{
  /**
   * Not persisted here. Both reset to true in each new process.
   */
  static boolean enabled = true;
  static boolean autoDownload = true;

  private CacheSettings() {}

  static boolean isEnabled()
  {
    return enabled;
  }

  static boolean isAutoDownloadEnabled()
  {
    return autoDownload;
  }
}
