package com.brameto.lagufiveminutesoffline;

/**
 * Receives the tags read from a track.
 */
interface InfoListener
{
  /** info is null when the track has none of the tags. */
  void onResult(TrackInfo info);
}
