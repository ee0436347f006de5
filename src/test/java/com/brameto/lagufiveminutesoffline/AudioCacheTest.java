/*
 * Drives AudioCacheService end to end under Robolectric. Host runs each started service, and a
 * local HTTP server answers every path with 100000 bytes in two writes. The shadow media player
 * records each source it is asked to play. Tests reach the cache through intents, the activity's
 * context menu or direct calls, then check cache states, files on disk and saved map files.
 */
package com.brameto.lagufiveminutesoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
  private static final String P = "com.brameto.lagufiveminutesoffline.";
  /**
   * The map file names the tests use; each is registered with null in setUp and again in tearDown.
   */
  private static final String[] MAP_NAMES = {"audio_cache.dat", "Audio595109_cache.dat", "a.dat", "b.dat", "copy.dat"};
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Each uri handed out by url(), so tearDown can delete the file cached for it.
   */
  private final List<String> downloaded = new ArrayList<>();
  /**
   * Every data source the shadow player was given, in order; the last one is what was played most
   * recently.
   */
  private final List<DataSource> played = new ArrayList<>();
  private HttpServer server;
  /**
   * Runs after the first 20000 bytes of each response are flushed and before the other 80000, so a
   * test can act while a download is under way.
   */
  private Runnable midway = () -> {};
  private AudioCacheService cache;

  @Before
  public void setUp() throws Exception
  {
    Host.setUp();
    for (String name : MAP_NAMES) {
      AudioCacheService.registerCacheMap(name, null);
    }
    // Delete tasks run at once; their results come through the main looper.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    cache = Host.service(AudioCacheService.class);
    // Replaces Host's provider with one that also records the data source; each source still lasts
    // 5000 ms.
    ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
      played.add(dataSource);
      return new MediaInfo(5000, 0);
    });
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // Paths ending in .html are answered as an HTML page and all others as MP3 audio, which
      // htmlPageIsRefused relies on.
      boolean html = exchange.getRequestURI().getPath().endsWith(".html");
      exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
      // The declared length of 100000 matches the 20000 + 80000 bytes written, and it is the
      // progress maximum the notification is expected to show.
      exchange.sendResponseHeaders(200, 100000);
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(new byte[20000]);
        out.flush();
        midway.run();
        out.write(new byte[80000]);
      }
    });
    server.start();
  }

  @After
  public void tearDown()
  {
    server.stop(0);
    for (String name : MAP_NAMES) {
      AudioCacheService.registerCacheMap(name, null);
    }
    for (String uri : downloaded) {
      new File(new AudioCacheMap(1, null).createFilePath(uri)).delete();
    }
  }

  private String url(String name)
  {
    String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    downloaded.add(uri);
    return uri;
  }

  private void send(String action, String uri)
  {
    // Starts the cache service with the prefixed action and the uri as FROM_URI, then lets Host
    // carry out every intent and message that follows.
    app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri));
    Host.run();
  }

  // The activity, showing a playlist of remote tracks (as the playlist manager delivers one).
  private Audio595109 startWithTracks(String... uris)
  {
    // setup() takes the activity through create, start and resume; Host.run then handles the
    // services it starts or binds.
    Audio595109 activity = Robolectric.buildActivity(Audio595109.class).setup().get();
    Host.run();
    // Each uri is its own title, the descriptions are all null and every type is "url".
    Start.loadPlaylist(uris, uris.clone(), new String[uris.length], Collections.nCopies(uris.length, "url").toArray(new String[0]));
    return activity;
  }

  // The first row's context menu item of the group, or null.
  private MenuItem menuItem(Audio595109 activity, int group)
  {
    // The row's own createContextMenu fills the menu, so the items are the ones the app builds for
    // that row.
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    activity.recyclerView.findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++)
    {
      if (menu.getItem(i).getGroupId() == group) {
        return menu.getItem(i);
      }
    }
    return null;
  }

  private void select(Audio595109 activity, int group)
  {
    // The item goes straight to the activity's handler; Host.run then finishes whatever service
    // work it starts.
    activity.onContextItemSelected(menuItem(activity, group));
    Host.run();
  }

  @Test
  public void downloadFromContextMenuShowsProgressThenDeleteFromContextMenu()
  {
    String uri = url("song.mp3");
    Audio595109 activity = startWithTracks(uri);
    final int[] progress = {-1, -1};
    // Called after AudioCacheService's receiver, so the notification shows this progress.
    IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        Notification shown = shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
        progress[0] = shown.extras.getInt(Notification.EXTRA_PROGRESS);
        progress[1] = shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
      }
    }, filter);

    // Group 12 must download the whole file into the cache directory; afterwards the row no longer
    // offers that group.
    select(activity, 12);

    File file = new File(cache.getItemFilePath(uri));
    assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
    assertEquals(100000, file.length());
    assertTrue(cache.isItemCached(uri));
    // The maximum comes from the server's declared length, and a progress above zero shows that a
    // progress broadcast reached the receiver after some bytes had arrived.
    assertEquals(100000, progress[1]);
    assertTrue(progress[0] > 0);
    assertNull(menuItem(activity, 12));

    // Group 19 must remove both the file and the cached mark, and the download group comes back.
    select(activity, 19);

    assertFalse(file.exists());
    assertFalse(cache.isItemCached(uri));
    assertNotNull(menuItem(activity, 12));
  }

  @Test
  public void downloadAndPlayFromContextMenuPlaysTheTrackOnceDownloaded()
  {
    String uri = url("play.mp3");
    Audio595109 activity = startWithTracks(uri);

    select(activity, 11);

    AudioService player = Host.service(AudioService.class);
    assertTrue(cache.isItemCached(uri));
    assertTrue(player.isPlaying());
    assertEquals(uri, player.getCurrentItem().uri);
    // The player was last handed the cached file's path rather than the remote uri.
    assertEquals(DataSource.toDataSource(cache.getItemFilePath(uri)), played.get(played.size() - 1));
    assertEquals(CacheItem.CacheState.PLAYING, cache.getItem(uri).state);
    assertNotNull(menuItem(activity, 16));
  }

  @Test
  public void downloadAndDeleteIntents()
  {
    String uri = url("intent.mp3");
    send("DOWNLOAD", uri);
    File file = new File(cache.getItemFilePath(uri));
    assertTrue(file.exists() && cache.isItemCached(uri));
    // Already cached: nothing is downloaded, and the notification goes again.
    send("DOWNLOAD", uri);
    assertTrue(shadowOf(cache).isForegroundStopped());

    send("DELETE", uri);

    assertFalse(file.exists());
    assertFalse(cache.isItemCached(uri));
    assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);
  }

  @Test
  public void htmlPageIsRefused()
  {
    String uri = url("login.html");
    send("DOWNLOAD", uri);

    // An HTML answer ends in ERROR, with neither the final file nor the temporary file left
    // behind.
    assertEquals(CacheItem.CacheState.ERROR, cache.getItem(uri).state);
    assertFalse(cache.isItemCached(uri));
    assertFalse(new File(cache.getItemFilePath(uri)).exists());
    assertFalse(new File(cache.getItemTempPath(uri)).exists());
  }

  @Test
  public void cancelStopsARunningDownload()
  {
    String uri = url("long.mp3");
    // The system hands CANCEL to the downloader while its worker is busy with the download.
    midway = () -> {
      // cancelDownload starts a CANCEL intent that Host.run cannot pick up while it is blocked
      // inside the download, so this server thread passes it to the downloader itself.
      cache.cancelDownload(uri);
      Intent cancel = shadowOf(app).getNextStartedService();
      Host.service(FileDownloader.class).onStartCommand(cancel, 0, 0);
    };
    send("DOWNLOAD", uri);

    // The download must end CANCELLED, with both the partial temporary file and the final file
    // gone.
    assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
    assertFalse(new File(cache.getItemFilePath(uri)).exists());
    assertFalse(new File(cache.getItemTempPath(uri)).exists());
  }

  @Test
  public void saveAndLoadCacheFile()
  {
    // k2 comes before the first cache file is set, and is kept in it.
    cache.setItemStatus("k2", CacheItem.CacheState.QUEUED);
    cache.setCurrentFile("a.dat");
    cache.setItemProgressAndStatus("k1", 42, CacheItem.CacheState.DOWNLOADED);
    cache.setItemFlag("k1", true);
    Host.run();

    // Saves the current map as copy.dat, drops the registered copy.dat map and loads the file
    // back, so the map checked below is the one LOAD_CACHE read.
    app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class).putExtra(P + "extra.FILENAME", "copy.dat"));
    Host.run();
    AudioCacheService.registerCacheMap("copy.dat", null);
    app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class).putExtra(P + "extra.FILENAME", "copy.dat"));
    Host.run();

    AudioCacheMap loaded = AudioCacheService.getCacheMap("copy.dat");
    // Both k1 and k2 come back, with k1 still cached and its progress and status intact.
    assertEquals(2, loaded.size());
    assertTrue(loaded.isCached("k1"));
    assertEquals(42, loaded.getItem("k1").progress);
    assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getStatus("k1"));
    assertEquals(CacheItem.CacheState.QUEUED, loaded.getStatus("k2"));
  }

  @Test
  public void oldCacheFileIsMergedOnceThenDeleted()
  {
    AudioCacheMap old = new AudioCacheMap(10, null);
    old.setStatus("old-track", CacheItem.CacheState.STOPPED);
    // AudioCacheSaver writes the old map to Audio595109_cache.dat; the registration is then
    // dropped, so that file is the only place old-track is kept.
    AudioCacheService.registerCacheMap("Audio595109_cache.dat", old);
    app.startService(new Intent(app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", "Audio595109_cache.dat"));
    Host.run();
    assertTrue(app.getFileStreamPath("Audio595109_cache.dat").exists());
    AudioCacheService.registerCacheMap("Audio595109_cache.dat", null);

    Robolectric.buildActivity(Audio595109.class).setup();
    Host.run();

    assertEquals(CacheItem.CacheState.STOPPED, cache.getItem("old-track").state);
    assertFalse(app.getFileStreamPath("Audio595109_cache.dat").exists());
    // A second loadAndMerge of the same name must start no service at all.
    cache.loadAndMerge("Audio595109_cache.dat");
    assertNull(shadowOf(app).peekNextStartedService());
  }

  @Test
  public void downloadForAnotherCacheFileIsWrittenByTheUpdater() throws Exception
  {
    String uri = url("other.mp3");
    // The download is queued while a.dat is current, and b.dat becomes current before Host.run
    // carries it out; it must still be recorded in the a.dat file, not in the current map.
    cache.setCurrentFile("a.dat");
    cache.download(uri);
    cache.setCurrentFile("b.dat");
    Host.run();

    AudioCacheService.registerCacheMap("a.dat", null);
    AudioCacheMap written = AudioCacheLoader.read(app, "a.dat");
    assertTrue(written.isCached(uri));
    assertTrue(new File(written.getFilePath(uri)).exists());
    assertFalse(cache.isItemPresent(uri));
  }

  @Test
  public void trackCacheTaskFollowsFilesAndPlayback()
  {
    String[] uris = {url("1.mp3"), url("2.mp3"), url("3.mp3")};
    Audio595109 activity = startWithTracks(uris);
    cache.setItemFlag(uris[0], true);
    cache.setItemStatus(uris[1], CacheItem.CacheState.PLAYING);

    // Clicking row 2 starts the third track, and the cache states are checked once Host has run
    // everything that follows.
    activity.onItemClick(2);
    Host.run();

    // Flagged without a file: cleared; said to play but does not: stopped; plays from the web.
    assertFalse(cache.isItemCached(uris[0]));
    assertEquals(CacheItem.CacheState.STOPPED, cache.getItem(uris[1]).state);
    assertEquals(CacheItem.CacheState.STREAMING, cache.getItem(uris[2]).state);
    assertEquals(DataSource.toDataSource(uris[2]), played.get(played.size() - 1));
  }

  @Test
  public void evictionDeletesTheEldestFileAndTellsTheListener() throws Exception
  {
    List<String> deleted = new ArrayList<>();
    AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> deleted.add(key + " " + result));
    String path = map.createFilePath("k1");
    new File(map.getDirectory()).mkdirs();
    assertTrue(new File(path).createNewFile());
    map.setFilePath("k1", path);
    map.setStatus("k2", CacheItem.CacheState.QUEUED);
    // Reading k1 makes k2 the eldest entry, so adding k3 must keep k1; adding k4 must then evict
    // k1 and delete its file.
    map.getItem("k1");
    map.setStatus("k3", CacheItem.CacheState.QUEUED);
    assertTrue(map.contains("k1"));
    map.setStatus("k4", CacheItem.CacheState.QUEUED);

    assertFalse(map.contains("k1"));
    assertFalse(new File(path).exists());
    assertEquals("[k1 true]", deleted.toString());
  }
}
