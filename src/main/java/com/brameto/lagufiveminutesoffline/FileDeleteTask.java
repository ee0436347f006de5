package com.brameto.lagufiveminutesoffline;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files in the background, then tells its callback whether all of them went. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
  public interface DeleteCallback
  {
    void onDeleted(boolean deleted);
  }

  private final DeleteCallback callback;

  FileDeleteTask(DeleteCallback callback)
  {
    this.callback = callback;
  }

  @Override
  protected final Boolean doInBackground(String... paths)
  {
    boolean deleted = true;
    for (String path : paths) {
      // &= does not short-circuit, so every path is tried after a failure. No paths gives true.
      deleted &= new File(path).delete();
    }
    return deleted;
  }

  @Override
  protected final void onPostExecute(Boolean deleted)
  {
    // Called on the main thread.
    callback.onDeleted(deleted);
  }
}
