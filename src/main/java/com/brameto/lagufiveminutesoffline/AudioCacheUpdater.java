package com.brameto.lagufiveminutesoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file read, else a new map) and saves that file; broadcasts SAVED or
 * ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService
{
  public AudioCacheUpdater()
  {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Goes foreground for the same reason as AudioCacheSaver, under its own notification id.
    AudioCacheSaver.foreground(this, 0x5a7f);
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String filename = intent.getStringExtra("com.brameto.lagufiveminutesoffline.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.brameto.lagufiveminutesoffline.extra.KEY");
    String action = "SAVED";
    try
    {
      // The registered map is preferred, so its holders see the change. A map read from the file
      // is not registered.
      AudioCacheMap map = AudioCacheService.getCacheMap(filename);
      if (map == null)
      {
        try
        {
          map = AudioCacheLoader.read(this, filename);
        }
        catch (FileNotFoundException e)
        {
          // A missing file starts an empty map. Any other read error ends in ERROR with nothing
          // written.
          map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        }
      }
      // Only the file name is kept, so PATH must lie in the map's directory for getFilePath to
      // find the file again.
      map.setFilePath(key, intent.getStringExtra("com.brameto.lagufiveminutesoffline.extra.PATH"));
      map.setCached(key, true);
      map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
      AudioCacheSaver.write(this, filename, map);
    }
    catch (IOException | JSONException | IllegalArgumentException e)
    {
      action = "ERROR";
    }
    Intent broadcast = new Intent("com.brameto.lagufiveminutesoffline.AudioCacheUpdater.broadcast." + action);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
