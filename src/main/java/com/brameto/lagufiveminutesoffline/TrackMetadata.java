package com.brameto.lagufiveminutesoffline;

/**
 * A live stream server's status, as its status page gives it.
 */
final class TrackMetadata
{
  /**
   * All counts are 0 and the title is empty. empty() always returns this same object.
   */
  private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

  /** 1 while a source feeds the stream, 0 when it is down. */
  final int status;
  final int currentListeners;
  final int uniqueListeners;
  final int peakListeners;
  final int maxListeners;
  /** In kbps. */
  final int bitrate;
  private final String nowPlaying;

  /**
   * The arguments do not follow the status page's field order; the loader maps them.
   */
  TrackMetadata(int status, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners, int bitrate, String nowPlaying)
  {
    this.status = status;
    this.currentListeners = currentListeners;
    this.uniqueListeners = uniqueListeners;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.bitrate = bitrate;
    this.nowPlaying = nowPlaying;
  }

  /**
   * The one instance that stands for "no metadata"; callers compare it by reference.
   */
  static TrackMetadata empty()
  {
    return EMPTY;
  }

  /** The song title the server announces, "" if none. */
  final String getNowPlaying()
  {
    return nowPlaying;
  }
}
