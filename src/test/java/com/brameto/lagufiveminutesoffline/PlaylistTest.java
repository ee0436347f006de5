/*
 * Checks Playlist with its Builder and PlaylistLoader directly: stepping through tracks in order
 * and shuffled, writing and reading a saved file, parcelling an AudioItem, and expanding playlist
 * entries fetched over HTTP. tracks(n) builds n file tracks titled T0 up to T(n-1). serve adds
 * handlers to one local HttpServer created on first use and stopped in tearDown. Its onRequest
 * hook lets a test act while the Builder is waiting on a fetch.
 */
package com.brameto.lagufiveminutesoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/** Rules of Playlist that the services and the screen rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
  private final Application app = RuntimeEnvironment.getApplication();
  private HttpServer server;

  @After
  public void tearDown()
  {
    if (server != null) {
      server.stop(0);
    }
  }

  private static Playlist.Builder builder()
  {
    // Id and name are the same string.
    return new Playlist.Builder("Audio595109/playlist_0", "Audio595109/playlist_0");
  }

  private static Playlist tracks(int count)
  {
    String[] files = new String[count];
    String[] titles = new String[count];
    String[] types = new String[count];
    for (int i = 0; i < count; i++)
    {
      files[i] = "/sdcard/t" + i + ".mp3";
      titles[i] = "T" + i;
      types[i] = "file";
    }
    // The titles array is passed a second time as the descriptions.
    return builder().addTracks(files, titles, titles, types).build();
  }

  private static List<Object> fields(AudioItem item)
  {
    // The fields compared after a save and after a parcel round trip; source is included, so the
    // kind of track must survive too.
    return Arrays.asList(item.title, item.artist, item.album, item.year, item.uri, item.description, item.path, item.source);
  }

  /** Serves body at path on 127.0.0.1, running onRequest first; returns the base url. */
  private String serve(String path, String body, Runnable onRequest) throws Exception
  {
    if (server == null)
    {
      // Port 0 lets the system pick a free port, which is read back at the return so every url
      // points at it.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.start();
    }
    // Each call adds a context for its path on the same server, so several lists share one base
    // url.
    server.createContext(path, exchange -> {
      // Runs before any bytes are sent, so whatever it does happens while the fetch is still open.
      onRequest.run();
      byte[] bytes = body.getBytes("UTF-8");
      exchange.sendResponseHeaders(200, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @Test
  public void nextAndPreviousStopAtTheEnds()
  {
    Playlist playlist = tracks(3);
    // A fresh playlist has nothing before it; its first next() lands on 0 and returns true, and
    // previous() is still false at 0.
    assertFalse(playlist.previous());
    assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
    assertEquals(0, playlist.getPosition());
    assertFalse(playlist.previous());
    playlist.setPosition(2);
    // At the last index next() returns false and the position stays at 2 instead of wrapping.
    assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
    assertEquals(2, playlist.getPosition());
    assertTrue(playlist.previous());
    assertEquals(1, playlist.getPosition());
  }

  @Test
  public void shuffledOrderStartsAtTheCurrentTrackAndPlaysEveryOtherOnce()
  {
    Playlist playlist = tracks(10);
    Playlist other = tracks(10);
    assertTrue(playlist.hasSameOrder(other));
    // Shuffling with position 4 puts track 4 first, so the order no longer matches the untouched
    // copy.
    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    playlist.setPosition(4);
    playlist.shuffle();
    assertFalse(playlist.hasSameOrder(other));
    Set<Integer> played = new HashSet<>(Arrays.asList(4));
    // Starting from 4, every next() must give a track not yet played; ten distinct positions mean
    // each track came exactly once.
    while (playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
      assertTrue(played.add(playlist.getPosition()));
    }
    assertEquals(10, played.size());
    int back = 0;
    while (playlist.previous()) {
      back++;
    }
    // From the last of the ten, nine previous() steps reach the first of the shuffled order, which
    // is 4.
    assertEquals(Arrays.asList(9, 4), Arrays.asList(back, playlist.getPosition()));
    playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    // Back in SEQUENTIAL mode, next() from 4 goes to index 5, not to the next track of the
    // shuffled order.
    assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
    assertEquals(5, playlist.getPosition());
  }

  @Test
  public void loaderRoundTripKeepsEverythingAndFlagsABadFile() throws Exception
  {
    Playlist playlist = tracks(3);
    playlist.author = "me";
    playlist.attributes = "a";
    AudioItem item = playlist.getItem(2);
    item.artist = "Ann";
    item.album = "Al";
    item.year = "1999";
    // Position 2 and the artist, album and year on item 2 must all come back in the copy.
    playlist.setPosition(2);
    new Playlist.PlaylistLoader(playlist).write(app, "p.json");
    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.read(app, "p.json");
    // The timestamp is taken when the file is written, so it falls within a minute of now.
    assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);
    Playlist copy = loader.toPlaylist(app);
    // The folder comes out as "Audio595109" for the name "Audio595109/playlist_0".
    assertEquals(Arrays.asList(playlist.id, playlist.name, "Audio595109", "me", "a", 3, 2),
        Arrays.asList(copy.id, copy.name, copy.folder, copy.author, copy.attributes, copy.size(), copy.getPosition()));
    assertEquals(fields(item), fields(copy.getCurrentItem()));
    // The same fields go through a Parcel, as in an Intent or the saved instance state.
    Parcel parcel = Parcel.obtain();
    item.writeToParcel(parcel, 0);
    // Rewinds so reading starts where writing began.
    parcel.setDataPosition(0);
    assertEquals(fields(item), fields(AudioItem.CREATOR.createFromParcel(parcel)));

    try (OutputStream out = app.openFileOutput("bad.json", 0)) {
      out.write("not json".getBytes("UTF-8"));
    }
    loader = new Playlist.PlaylistLoader();
    loader.read(app, "bad.json");
    // Content that is not JSON makes read report the failure through hasFailed instead of
    // throwing.
    assertTrue(loader.hasFailed());
  }

  @Test
  public void playlistEntryIsFetchedAndAddsEachTrackItLists() throws Exception
  {
    // The m3u gives two tracks: the EXTINF line titles the first "First", the blank line is
    // skipped, and the untitled second takes the row's title "Radio" and description "d".
    serve("/list.m3u", "#EXTM3U\n#EXTINF:10,First\nhttp://h/1.mp3\n\nhttp://h/2.mp3\n", () -> {});
    String base = serve("/list.pls", "[playlist]\nFile1=http://h/3.mp3\nTitle1=Third\nNumberOfEntries=1\n", () -> {});
    // Four rows become five items: the asset, two from the m3u, one from the pls titled "Third",
    // and the stream.
    Playlist playlist = builder().addTracks(new String[] { "a.wav", base + "/list.m3u", base + "/list.pls", "http://h/live" },
        new String[] { "A", "Radio", "Other", "Live" }, new String[] { "", "d", "", "" },
        new String[] { "asset", "playlist", "playlist", "stream" }).build();
    List<String> titles = Arrays.asList("A", "First", "Radio", "Third", "Live");
    for (int i = 0; i < titles.size(); i++) {
      assertEquals(titles.get(i), playlist.getItem(i).title);
    }
    AudioItem listed = playlist.getItem(2);
    assertEquals(Arrays.asList("http://h/2.mp3", "d", AudioItem.Source.URL), Arrays.asList(listed.uri, listed.description, listed.source));
    assertTrue(listed.isDownloadable());
    AudioItem live = playlist.getItem(4);
    // A stream has a web uri but is live, so unlike a listed url it cannot be downloaded.
    assertTrue(live.hasWebUri() && live.source.isLiveStream() && !live.isDownloadable());
    assertFalse(playlist.getItem(0).hasWebUri());

    // No context answers /missing.m3u, so the fetch fails and build() returns null.
    assertNull(builder().addTracks(new String[] { base + "/missing.m3u" }, new String[] { "" }, new String[] { "" },
        new String[] { "playlist" }).build());
  }

  @Test
  public void cancelFromAnotherThreadStopsBeforeTheNextEntry() throws Exception
  {
    Playlist.Builder builder = builder();
    AtomicInteger laterFetches = new AtomicInteger();
    // The first fetch cancels the builder from the server's thread while the request is open; the
    // second handler counts any fetch of the second list.
    serve("/first.m3u", "http://h/1.mp3\n", builder::cancel);
    String base = serve("/second.m3u", "http://h/2.mp3\n", laterFetches::incrementAndGet);
    builder.addTracks(new String[] { base + "/first.m3u", base + "/second.m3u" }, new String[] { "", "" },
        new String[] { "", "" }, new String[] { "playlist", "playlist" });
    assertTrue(builder.isCancelled());
    assertFalse(builder.isRunning());
    assertNull(builder.build());
    // Zero later fetches shows the cancel took effect before the second entry was requested.
    assertEquals(0, laterFetches.get());
  }
}
