package com.brameto.lagufiveminutesoffline;

/**
 * A running track-info lookup (TrackInfoLoader, TrackInfoAsyncTask, TrackInfoFetchTask).
 */
interface TrackInfoTask
{
  /** AsyncTask's own cancel: a cancelled lookup reports nothing. */
  boolean cancel(boolean mayInterruptIfRunning);
}
