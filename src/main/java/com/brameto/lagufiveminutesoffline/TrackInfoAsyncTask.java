package com.brameto.lagufiveminutesoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads the tags of a bundled asset in the background and hands them to the callback; a file the
 * retriever cannot read closes the progress dialog with an error toast.
 */
final class TrackInfoAsyncTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements TrackInfoTask
{
  private final TrackTagsCallback callback;
  /**
   * Set only in doInBackground when the retriever throws, and read in onPostExecute.
   */
  private boolean failed;

  TrackInfoAsyncTask(TrackTagsCallback callback)
  {
    this.callback = callback;
  }

  @Override
  protected TrackInfo doInBackground(AssetFileDescriptor... files)
  {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try
    {
      // The offset and length keep the retriever to this asset's bytes within the descriptor.
      retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
      return TrackInfo.read(retriever);
    }
    catch (RuntimeException exception)
    {
      // A null result alone would mean a file with no tags; the flag is what marks a read failure.
      failed = true;
      return null;
    }
    finally
    {
      // The asset's descriptor is closed here on every path.
      TrackInfo.release(retriever, files[0]);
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
