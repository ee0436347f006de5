/*
 * Runs one download at a time on the IntentService worker thread, while CANCEL requests are
 * recorded on the main thread, in onStartCommand, into a concurrent map that the worker polls. A
 * cancel matches a request by uri and wins when its timestamp is not earlier than the request's.
 * Bytes go to a temporary file that replaces the target only after the whole body has been read,
 * so TO_PATH never holds a partial download. An IOException from any step, including a failed
 * rename, ends in one ERROR broadcast carrying its message.
 */
package com.brameto.lagufiveminutesoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH (through TO_PATH + ".tmp"), broadcasting DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the request's extras. The CANCEL action
 * stops a queued or running download of FROM_URI requested before it.
 */
public class FileDownloader extends IntentService
{
  private static final String EXTRA = "com.brameto.lagufiveminutesoffline.extra.";
  private static final String CANCEL = "com.brameto.lagufiveminutesoffline.FileDownloader.action.CANCEL";

  // The time of the latest CANCEL by uri.
  private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

  public FileDownloader()
  {
    super("FileDownloader");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Noted here, not in the queue, so it reaches the download that is running.
    if (CANCEL.equals(intent.getAction())) {
      // A missing TIMESTAMP counts as 0. A later cancel for the same uri replaces the earlier
      // time.
      cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
    }
    // The CANCEL intent is still queued, and onHandleIntent discards it when its turn comes.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (CANCEL.equals(intent.getAction())) {
      return;
    }
    File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
    File temp = new File(file.getPath() + ".tmp");
    // Checked before connecting, so a request cancelled while it waited in the queue makes no
    // network call.
    if (isCancelled(intent))
    {
      send(intent, "CANCELLED");
      return;
    }
    // Without OVERWRITE, an existing target is reported as DOWNLOADED and nothing is fetched.
    if ((!intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) && (file.exists()))
    {
      send(intent, "DOWNLOADED");
      return;
    }
    HttpURLConnection connection = null;
    try
    {
      connection = (HttpURLConnection)new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
      String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      // Any status other than 200 becomes an error whose message is the code and reason, for
      // example "404 Not Found".
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
      }
      String type = connection.getContentType();
      ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
      // Only the media type is compared, with parameters stripped and the text lowercased.
      // "Audio/MPEG; charset=x" is checked as "audio/mpeg", so the list entries must be lowercase.
      if ((type != null) && (refused != null) && (refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))) {
        throw new IOException(getString(R.string.audio_download_refused, type));
      }
      // This is -1 when the server sends no length, and it is passed on unchanged as TOTAL_BYTES.
      long total = connection.getContentLength();
      send(intent, "DOWNLOADING");
      boolean cancelled = false;
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp))
      {
        byte[] buffer = new byte[16384];
        long done = 0;
        long lastSent = 0;
        int count;
        while ((!cancelled) && ((count = in.read(buffer)) != -1))
        {
          out.write(buffer, 0, count);
          done += count;
          // Limits PROGRESS broadcasts to one every 250 ms. Because lastSent starts at 0, the
          // first chunk always reports.
          if (System.currentTimeMillis() - lastSent >= 250)
          {
            lastSent = System.currentTimeMillis();
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(intent, "PROGRESS")
                .putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
          }
          // Checked after each chunk of up to 16 KB is written, so a cancel stops the copy before
          // the next read.
          cancelled = isCancelled(intent);
        }
      }
      if (cancelled)
      {
        // Discards the partial data so it never reaches TO_PATH.
        temp.delete();
        send(intent, "CANCELLED");
      }
      else if (temp.renameTo(file)) {
        send(intent, "DOWNLOADED");
      } else {
        // A failed rename is reported as an error whose message is the target path.
        throw new IOException(file.getPath());
      }
    }
    catch (IOException e)
    {
      temp.delete();
      LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
    }
    finally
    {
      if (connection != null) {
        // Runs on every path, including success, cancel and error.
        connection.disconnect();
      }
    }
  }

  private boolean isCancelled(Intent request)
  {
    Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
    // Uses >=, so a cancel with the same timestamp as the request also stops it. For example, a
    // cancel at 1000 stops requests stamped 1000 or earlier but not one stamped 1500.
    return (cancelTime != null) && (cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0));
  }

  private Intent broadcast(Intent request, String name)
  {
    Intent broadcast = new Intent("com.brameto.lagufiveminutesoffline.FileDownloader.broadcast." + name);
    // Every category on the intent must appear in a receiver's filter, so receivers must list
    // CATEGORY_DEFAULT.
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Copies the request's extras so that receivers can tell which download a broadcast belongs
    // to.
    broadcast.putExtras(request);
    return broadcast;
  }

  private void send(Intent request, String name)
  {
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(request, name));
  }
}
