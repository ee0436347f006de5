package com.brameto.lagufiveminutesoffline;

import android.os.AsyncTask;

import java.io.IOException;

/**
 * Loads a live stream server's status in the background and reports it to the listener. A failed
 * load is reported with onError and then passed on as empty metadata, the same as a uri already
 * known to be bad, so the info dialog still replaces the progress dialog.
 */
final class TrackInfoLoader extends AsyncTask<String, Void, TrackMetadata> implements TrackInfoTask
{
  private final TrackMetadataLoader.Listener listener;
  /**
   * Set in doInBackground only when the result is null, and read in onPostExecute.
   */
  private String errorMessage;
  private int errorCode;

  TrackInfoLoader(TrackMetadataLoader.Listener listener)
  {
    this.listener = listener;
  }

  @Override
  protected TrackMetadata doInBackground(String... uris)
  {
    try
    {
      TrackMetadata metadata = TrackMetadataLoader.load(uris[0]);
      // A page that does not parse as a status page is an error too.
      if (metadata == null)
      {
        errorMessage = "Not a status page: " + uris[0];
        errorCode = TrackMetadataLoader.ERROR_BAD_PAGE;
      }
      return metadata;
    }
    catch (IOException exception)
    {
      errorMessage = exception.toString();
      errorCode = TrackMetadataLoader.ERROR_IO;
      return null;
    }
  }

  @Override
  protected void onPostExecute(TrackMetadata metadata)
  {
    if (metadata == null)
    {
      listener.onError(errorMessage, errorCode);
      // After onError, onLoaded still runs with the shared empty instance, which listeners can
      // tell apart by reference.
      metadata = TrackMetadata.empty();
    }
    listener.onLoaded(metadata);
  }
}
