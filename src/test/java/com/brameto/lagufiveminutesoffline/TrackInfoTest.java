/*
 * Drives the "Track info" context-menu command for asset and stream tracks and checks the dialog
 * or toast that follows. Each test launches a new activity. trackInfo selects the item, then idles
 * the main looper until the activity clears pendingTrackItem, and returns the latest dialog. Asset
 * tags come from Robolectric's metadata retriever shadow, keyed by the asset's data source. Stream
 * tests start a local HTTP server that serves one fixed page and records each request; tearDown
 * stops that server.
 */
package com.brameto.lagufiveminutesoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Track info from the context menu: progress dialog 3, then info dialog 2 (or the error toast). */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
  private Audio595109 activity;
  private HttpServer server;
  /**
   * One "path user-agent" entry per request served, so tests can check which page was fetched and
   * how many times.
   */
  private final List<String> requests = new ArrayList<>();

  @Before
  public void setUp() throws Exception
  {
    activity = Start.launch();
  }

  @After
  public void tearDown()
  {
    // Only stream() sets the server, so tests that never start one skip this.
    if (server != null) {
      server.stop(0);
    }
  }

  /** Chooses "Track info" on the row's context menu and waits for the lookup to finish. */
  private Dialog trackInfo(int position) throws InterruptedException
  {
    // The row position is the item id, and group 6 routes the selection to the same handler the
    // row's menu would use.
    RoboMenuItem item = new RoboMenuItem(position);
    item.setGroupId(6);
    activity.onContextItemSelected(item);
    // Waits at most about five seconds (500 rounds of 10 ms), idling the main looper each round;
    // if pendingTrackItem never clears, the loop just ends and the latest dialog is returned
    // anyway.
    for (int i = 0; (i < 500) && (activity.pendingTrackItem != null); i++)
    {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // One more idle runs anything posted after the field cleared, such as showing the dialog.
    shadowOf(Looper.getMainLooper()).idle();
    return ShadowDialog.getLatestDialog();
  }

  private static String text(Dialog dialog, int id)
  {
    TextView view = (TextView)dialog.findViewById(id);
    // A hidden row gives null, so assertNull means the dialog hid that row rather than showing
    // empty text.
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
  }

  /** Hands the activity a one-track playlist the way the playlist manager does. */
  private void playlist(String file, String title, String description, String type)
  {
    Start.loadPlaylist(new String[] { file }, new String[] { title }, new String[] { description }, new String[] { type });
  }

  /** A stream whose server answers every request with page; returns the stream's uri. */
  private String stream(final String page) throws Exception
  {
    // Port 0 lets the system pick a free port, which is read back when the uri is built.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
      byte[] body = page.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(body);
      }
    });
    server.start();
    // The handler is registered on "/", so the /live path and any other path get the same page.
    String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    playlist(uri, "Radio", "A live stream.", "stream");
    return uri;
  }

  @Test
  public void assetShowsItsTags() throws Exception
  {
    // The key is built from the descriptor's offset alone, so the source registered here and the
    // one made when the activity opens the same asset map to the same metadata.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    AssetFileDescriptor file = activity.getAssets().openFd("Audio595109/track1.wav");
    DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
    Dialog dialog = trackInfo(0);
    assertEquals("Morning Tone", text(dialog, R.id.title_text));
    assertEquals("Tone Maker", text(dialog, R.id.artist_text));
    // No album or shoutcast value is registered or applies to an asset, so both rows stay hidden.
    assertNull(text(dialog, R.id.album_text));
    assertEquals("2020", text(dialog, R.id.year_text));
    assertNull(text(dialog, R.id.shoutcast_text));
    assertEquals("A short tone at 440 Hz.", text(dialog, R.id.description_text));
    // After a finished lookup, trackInfoTask is null.
    assertNull(activity.trackInfoTask);
  }

  @Test
  public void unreadableAssetShowsErrorToast() throws Exception
  {
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    AssetFileDescriptor file = activity.getAssets().openFd("Audio595109/track2.wav");
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()),
        new IllegalArgumentException("not audio"));
    trackInfo(1);
    // Robolectric's removeDialog forgets the dialog without dismissing it.
    assertNull(shadowOf(activity).getDialogById(3));
    // Neither the progress dialog (3) nor the info dialog (2) is still registered after a failed
    // read.
    assertNull(shadowOf(activity).getDialogById(2));
    assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void missingAssetStillShowsTitleAndDescription() throws Exception
  {
    // missing.wav is not a bundled asset, yet the title and description from the playlist still
    // appear.
    playlist("missing.wav", "Lost Tone", "Not bundled.", "asset");
    Dialog dialog = trackInfo(0);
    assertEquals("Lost Tone", text(dialog, R.id.title_text));
    assertNull(text(dialog, R.id.artist_text));
    assertEquals("Not bundled.", text(dialog, R.id.description_text));
    assertNull(activity.pendingTrackItem);
  }

  @Test
  public void streamShowsItsServerStatus() throws Exception
  {
    stream("<html><body>3,1,7,100,2,128,Artist - Song, Live</body></html>");
    Dialog dialog = trackInfo(0);
    // The title is the track title, a blank line, then the page text after its sixth comma.
    assertEquals("Radio\n\nArtist - Song, Live", text(dialog, R.id.title_text));
    // Worked from the page "3,1,7,100,2,128,...": listeners 3, unique 2, peak 7, max 100, bitrate
    // 128.
    assertEquals("Server is online\nListeners: 3 (2 unique)\nPeak listeners: 7\nMax listeners: 100\nBitrate: 128 kbps",
        text(dialog, R.id.shoutcast_text));
    // The first request goes to /7.html on the stream's host rather than to /live, and it sends a
    // Mozilla/5.0 user agent.
    assertEquals("/7.html Mozilla/5.0", requests.get(0));
    assertNull(shadowOf(activity).getDialogById(3));
    assertNull(activity.lastBadHtml);
  }

  @Test
  public void badStatusPageIsRememberedAndNotFetchedAgain() throws Exception
  {
    String uri = stream("<html><body>no status here</body></html>");
    Dialog dialog = trackInfo(0);
    // A page without the status list stores the stream uri in lastBadHtml, and the dialog shows
    // the plain title with the shoutcast row hidden.
    assertEquals(uri, activity.lastBadHtml);
    assertEquals("Radio", text(dialog, R.id.title_text));
    assertNull(text(dialog, R.id.shoutcast_text));
    dialog.dismiss();
    dialog = trackInfo(0);
    assertEquals("Radio", text(dialog, R.id.title_text));
    // A single recorded request shows the second lookup for the same uri did not fetch the page
    // again.
    assertEquals(1, requests.size());
  }
}
