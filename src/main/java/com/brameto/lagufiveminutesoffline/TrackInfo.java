package com.brameto.lagufiveminutesoffline;

import android.media.MediaMetadataRetriever;

import java.io.Closeable;
import java.io.IOException;

/**
 * The tags of a track file that the info dialog shows; a missing tag is null.
 */
final class TrackInfo
{
  final String artist;
  final String album;
  final String year;

  private TrackInfo(String artist, String album, String year)
  {
    this.artist = artist;
    this.album = album;
    this.year = year;
  }

  /**
   * Reads the tags of the retriever's data source; null when it has none of them.
   */
  static TrackInfo read(MediaMetadataRetriever retriever)
  {
    String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    // Null only when all three tags are missing; one present tag is enough for an instance, so the
    // other tags may still be null.
    return (artist == null) && (album == null) && (year == null) ? null : new TrackInfo(artist, album, year);
  }

  /**
   * Frees the retriever and the file it read, if any.
   */
  static void release(MediaMetadataRetriever retriever, Closeable file)
  {
    // The retriever is released before the file is closed. An IOException from close is only
    // printed, never passed on.
    try
    {
      retriever.release();
      if (file != null) {
        file.close();
      }
    }
    catch (IOException exception)
    {
      exception.printStackTrace();
    }
  }
}
