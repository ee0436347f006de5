/*
 * Each request runs on the IntentService worker thread. onHandleIntent calls read, which copies
 * the whole private file into memory, parses it as a JSON array and rebuilds an AudioCacheMap with
 * the default capacity. It then hands that map to AudioCacheService and reports the outcome by
 * local broadcast. AudioCacheUpdater also calls read directly.
 */
package com.brameto.lagufiveminutesoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the private cache file FILENAME into a new map, registers it under that name
 * (AudioCacheService.registerCacheMap) and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
  public AudioCacheLoader()
  {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String filename = intent.getStringExtra("com.brameto.lagufiveminutesoffline.extra.FILENAME");
    String action = "LOADED";
    try
    {
      // registerCacheMap is reached only when read finishes, so a failed read registers nothing.
      AudioCacheService.registerCacheMap(filename, read(this, filename));
    }
    catch (FileNotFoundException e)
    {
      action = "FILE_NOT_FOUND";
    }
    catch (IOException | JSONException | IllegalArgumentException e)
    {
      // IllegalArgumentException comes from CacheState.valueOf when the file holds an unknown
      // state name.
      action = "ERROR";
    }
    Intent broadcast = new Intent("com.brameto.lagufiveminutesoffline.AudioCacheLoader.broadcast." + action);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // All the request's extras are copied, so receivers can match the reply to its FILENAME and
    // MERGE_AND_DELETE.
    broadcast.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  // Reads what AudioCacheSaver.write wrote.
  static AudioCacheMap read(Context context, String filename) throws IOException, JSONException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (InputStream in = context.openFileInput(filename))
    {
      byte[] buffer = new byte[8192];
      for (int count; (count = in.read(buffer)) != -1; ) {
        bytes.write(buffer, 0, count);
      }
    }
    JSONArray entries = new JSONArray(bytes.toString("UTF-8"));
    // The map gets no delete listener, so evictions during loading are not reported.
    AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
    for (int i = 0; i < entries.length(); i++)
    {
      JSONObject entry = entries.getJSONObject(i);
      CacheItem item = new CacheItem();
      item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
      item.downloaded = entry.getBoolean("downloaded");
      item.fileName = entry.getString("fileName");
      item.progress = entry.getInt("progress");
      // Entries are put in file order, which is least recently used first, so the access order is
      // rebuilt. If the file holds more entries than the default capacity, the eldest are evicted
      // here and their files deleted.
      map.put(entry.getString("key"), item);
    }
    return map;
  }
}
