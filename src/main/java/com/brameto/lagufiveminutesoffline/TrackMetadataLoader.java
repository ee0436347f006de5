package com.brameto.lagufiveminutesoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTcast (v1) server's status from its plainest page, /7.html on the stream's host:
 * "&lt;body&gt;current,status,peak,max,unique,bitrate,song title&lt;/body&gt;".
 */
final class TrackMetadataLoader
{
  /** Codes given to Listener.onError. */
  static final int ERROR_IO = -1;
  static final int ERROR_BAD_PAGE = -3;

  interface Listener
  {
    void onError(String message, int code);

    void onLoaded(TrackMetadata metadata);
  }

  private TrackMetadataLoader()
  {
  }

  /**
   * Fetches the status page of the server of the stream at uri; null when the page is not one.
   */
  static TrackMetadata load(String uri) throws IOException
  {
    // The absolute path "/7.html" replaces the stream's path and keeps its scheme, host and port.
    // For example, a stream at /live on port 8000 gives /7.html on port 8000.
    HttpURLConnection connection = (HttpURLConnection)new URL(new URL(uri), "/7.html").openConnection();
    // The server sends its pages only to browsers; any other client gets the stream itself.
    connection.setRequestProperty("User-Agent", "Mozilla/5.0");
    // try-with-resources closes the stream before the finally block disconnects.
    try (InputStream in = connection.getInputStream())
    {
      ByteArrayOutputStream page = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      for (int count; (count = in.read(buffer)) != -1; ) {
        page.write(buffer, 0, count);
      }
      return parse(page.toString("UTF-8"));
    }
    finally
    {
      connection.disconnect();
    }
  }

  private static TrackMetadata parse(String page)
  {
    int start = page.indexOf("<body>");
    // The search for the end tag starts at the body tag, so an end tag that comes earlier is not
    // matched.
    int end = page.indexOf("</body>", start);
    if ((start < 0) || (end < 0)) {
      return null;
    }
    // The song title comes last and may itself hold commas.
    String[] values = page.substring(start + 6, end).split(",", 7);
    // With limit 7, trailing empty fields are kept, so "3,1,10,32,7,128," still gives seven
    // values, the last one an empty title.
    if (values.length < 7) {
      return null;
    }
    try
    {
      // The page gives current, status, peak, max, unique, bitrate. For example,
      // "3,1,10,32,7,128,Song" gives status 1, current 3, unique 7, peak 10, max 32, bitrate 128.
      // The title is not trimmed.
      return new TrackMetadata(Integer.parseInt(values[1].trim()), Integer.parseInt(values[0].trim()), Integer.parseInt(values[4].trim()),
          Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()), Integer.parseInt(values[5].trim()), values[6]);
    }
    catch (NumberFormatException exception)
    {
      // Any field that is not a number means the page is not a status page.
      return null;
    }
  }
}
