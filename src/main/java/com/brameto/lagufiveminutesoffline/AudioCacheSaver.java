/*
 * Each request runs on the IntentService worker thread. onStartCommand first puts the service in
 * the foreground, then queues the intent. onHandleIntent looks up the map registered under the
 * filename and writes it. The static helpers foreground and write are shared with
 * AudioCacheUpdater, so its saves use the same notification channel and file format.
 */
package com.brameto.lagufiveminutesoffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.registerCacheMap) to that
 * private file as JSON, then broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
  private static final String FILENAME = "com.brameto.lagufiveminutesoffline.extra.FILENAME";

  public AudioCacheSaver()
  {
    super("AudioCacheSaver");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // The id differs from the one AudioCacheUpdater passes, so each service shows its own
    // notification.
    foreground(this, 0x5a7e);
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String filename = intent.getStringExtra(FILENAME);
    String action = "SAVED";
    try
    {
      write(this, filename, AudioCacheService.getCacheMap(filename));
    }
    catch (IOException | JSONException e)
    {
      action = "ERROR";
    }
    Intent broadcast = new Intent("com.brameto.lagufiveminutesoffline.AudioCacheSaver.broadcast." + action);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Only FILENAME is sent back, unlike AudioCacheLoader, which copies all the request's extras.
    broadcast.putExtra(FILENAME, filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  // Services started with startForegroundService must go foreground at once; the channel is
  // AudioCacheService's.
  static void foreground(Service service, int id)
  {
    service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .build());
  }

  // One JSON object per entry, least recently used first.
  static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException
  {
    JSONArray entries = new JSONArray();
    // This locks the same monitor as AudioCacheMap's synchronized methods, so TrackCacheTask
    // cannot change entries mid-iteration. Iterating does not count as access, so the LRU order is
    // left as it is.
    synchronized (map)
    {
      for (Map.Entry<String, CacheItem> entry : map.entrySet())
      {
        CacheItem item = entry.getValue();
        // The state is stored by name and the keys match those read by AudioCacheLoader.read;
        // renaming either side breaks loading.
        entries.put(new JSONObject().put("key", entry.getKey()).put("state", item.state.name())
            .put("downloaded", item.downloaded).put("fileName", item.fileName).put("progress", item.progress));
      }
    }
    // The file is opened only after the lock is released, so disk I/O never blocks the map.
    // MODE_PRIVATE replaces any previous contents.
    try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
    {
      out.write(entries.toString().getBytes("UTF-8"));
    }
  }
}
