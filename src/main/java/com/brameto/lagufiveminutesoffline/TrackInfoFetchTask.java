package com.brameto.lagufiveminutesoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads the tags of a track file on the device or at a url in the background and hands them to
 * the callback; a track the retriever cannot read closes the progress dialog with an error toast.
 */
final class TrackInfoFetchTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask
{
  private final TrackTagsCallback callback;
  /**
   * Set only when the retriever threw, so a track with no tags is not taken for a failure.
   */
  private boolean failed;

  TrackInfoFetchTask(TrackTagsCallback callback)
  {
    this.callback = callback;
  }

  @Override
  protected TrackInfo doInBackground(String... uris)
  {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try
    {
      // A path is opened as a file; a url with a scheme is read through the media framework.
      retriever.setDataSource(uris[0]);
      return TrackInfo.read(retriever);
    }
    catch (RuntimeException exception)
    {
      // Any RuntimeException from opening or reading counts as a failure.
      failed = true;
      return null;
    }
    finally
    {
      // There is no file to close, since the retriever opened the source from the string itself.
      TrackInfo.release(retriever, null);
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info)
  {
    if (failed) {
      new TrackInfoErrorToast(callback.activity).run();
    } else {
      callback.onResult(info);
    }
  }
}
