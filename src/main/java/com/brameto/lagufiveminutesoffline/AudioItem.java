package com.brameto.lagufiveminutesoffline;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. For an asset, uri is the file name inside the playlist's folder and
 * path is "folder/file"; for the other kinds both hold the file path or url.
 */
public class AudioItem implements Parcelable
{
  /** Where a track comes from, after the track-type names of the resource arrays. */
  public enum Source
  {
    /**
     * Parcels carry these by name() and read them with valueOf, so renaming a constant breaks
     * items passed between components.
     */
    ASSET, FILE, URL, STREAM;

    public final boolean isLiveStream()
    {
      return this == STREAM;
    }

    /** "asset", "file", "url" or "stream"; any other type is read as an asset. */
    static Source of(String type)
    {
      // A null type matches nothing and gives ASSET.
      for (Source source : values())
      {
        if (source.name().equalsIgnoreCase(type)) {
          return source;
        }
      }
      return ASSET;
    }
  }

  /**
   * Shared by every caller of empty(), so its fields must stay unset.
   */
  private static final AudioItem EMPTY = new AudioItem(null, null, null, null, null);

  String title;
  String artist;
  String album;
  String year;
  String uri;
  String description;
  String path;
  Source source;

  AudioItem(String title, String uri, String description, String path, Source source)
  {
    this.title = title;
    this.uri = uri;
    this.description = description;
    this.path = path;
    this.source = source;
  }

  static AudioItem empty()
  {
    return EMPTY;
  }

  static boolean areSame(AudioItem a, AudioItem b)
  {
    return a == b || (a != null && a.isSameAs(b));
  }

  final boolean isSameAs(AudioItem other)
  {
    // Artist, album, year, description and path play no part in identity.
    return other != null && Objects.equals(uri, other.uri) && Objects.equals(title, other.title) && source == other.source;
  }

  final boolean hasWebUri()
  {
    return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
  }

  /** A remote file; a live stream has no end to download. */
  final boolean isDownloadable()
  {
    // A null source is never downloadable.
    return hasWebUri() && source != null && !source.isLiveStream();
  }

  final boolean isAsset()
  {
    return source == Source.ASSET;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags)
  {
    // The order here must match the reads in createFromParcel.
    out.writeString(title);
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
    out.writeString(uri);
    out.writeString(description);
    out.writeString(path);
    out.writeString(source != null ? source.name() : null);
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
  {
    @Override
    public AudioItem createFromParcel(Parcel in)
    {
      // The title, written first, is read first through the constructor.
      AudioItem item = new AudioItem(in.readString(), null, null, null, null);
      item.artist = in.readString();
      item.album = in.readString();
      item.year = in.readString();
      item.uri = in.readString();
      item.description = in.readString();
      item.path = in.readString();
      String source = in.readString();
      // A null source stays null.
      item.source = source != null ? Source.valueOf(source) : null;
      return item;
    }

    @Override
    public AudioItem[] newArray(int size)
    {
      return new AudioItem[size];
    }
  };
}
