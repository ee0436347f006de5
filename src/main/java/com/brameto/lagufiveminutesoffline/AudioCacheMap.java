package com.brameto.lagufiveminutesoffline;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache entries by key (a track's uri), least recently used first. Past its capacity the eldest
 * entry goes, its file is deleted and the deletion reported to deleteListener. Entries name their
 * files inside getDirectory(). Synchronized, since TrackCacheTask works from a background thread.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem>
{
  public interface EntryDeleteListener
  {
    void onEntryDeleted(String key, String path, boolean result);
  }

  /**
   * Capacity 0: each put makes the size 1 > 0, so the new entry is evicted at once and the map
   * stays empty.
   */
  static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  private final int capacity;
  EntryDeleteListener deleteListener;
  StatusListener statusListener;

  AudioCacheMap(int capacity, EntryDeleteListener deleteListener)
  {
    // Access order is on, so get and put move an entry to the end. Even reading a status through
    // getItem counts as use.
    super(16, 0.75f, true);
    this.capacity = capacity;
    this.deleteListener = deleteListener;
  }

  @Override
  protected final boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
  {
    // E.g. capacity 3: the fourth put makes the size 4 > 3, so the eldest entry goes.
    if (size() <= capacity) {
      return false;
    }
    String name = eldest.getValue().fileName;
    File file = new File(getDirectory(), name);
    // An entry without a file is dropped silently. The listener hears only about real file
    // deletions.
    if ((name.length() > 0) && (file.exists()))
    {
      boolean deleted = file.delete();
      if (deleteListener != null) {
        deleteListener.onEntryDeleted(eldest.getKey(), file.getPath(), deleted);
      }
    }
    return true;
  }

  private CacheItem entry(String key)
  {
    // The put may evict the eldest entry when the map is full.
    CacheItem item = get(key);
    if (item == null)
    {
      item = new CacheItem();
      put(key, item);
    }
    return item;
  }

  final synchronized boolean contains(String key)
  {
    return containsKey(key);
  }

  final synchronized CacheItem getItem(String key)
  {
    CacheItem item = get(key);
    // An unknown key gets a fresh item that is not stored, so writes to it are lost.
    return item != null ? item : CacheItem.empty();
  }

  final synchronized void setStatus(String key, CacheItem.CacheState status)
  {
    entry(key).state = status;
    if (statusListener != null) {
      statusListener.onStatusChanged(key, status);
    }
  }

  final synchronized CacheItem.CacheState getStatus(String key)
  {
    return getItem(key).state;
  }

  final synchronized void setCached(String key, boolean cached)
  {
    entry(key).downloaded = cached;
  }

  final synchronized boolean isCached(String key)
  {
    return getItem(key).downloaded;
  }

  final synchronized void setProgress(String key, int progress)
  {
    entry(key).progress = progress;
  }

  final synchronized void setProgressAndStatus(String key, int progress, CacheItem.CacheState status)
  {
    setProgress(key, progress);
    setStatus(key, status);
  }

  // The other map's entries win over this one's.
  final synchronized void merge(AudioCacheMap other)
  {
    synchronized (other)
    {
      // putAll follows the other map's order, so its entries become the most recent, and this
      // map's eldest ones may be evicted past capacity.
      putAll(other);
    }
  }

  final synchronized String getFilePath(String key)
  {
    String name = getItem(key).fileName;
    return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
  }

  // Paths are made by createFilePath, so the name is all that is kept.
  final synchronized void setFilePath(String key, String path)
  {
    entry(key).fileName = new File(path).getName();
  }

  final String createFilePath(String key)
  {
    // The key's hash keeps the names apart, the uri's last segment keeps them readable.
    String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
    return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
  }

  // FileDownloader writes to the file path plus ".tmp" until the download is complete.
  final String getTempPath(String key)
  {
    return createFilePath(key) + ".tmp";
  }

  final String getDirectory()
  {
    // On Android java.io.tmpdir is the app's cache directory.
    return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
  }
}
