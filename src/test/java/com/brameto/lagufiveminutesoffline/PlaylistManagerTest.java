/*
 * Exercises three playlist manager services that take LOAD and EXPAND intents and answer with
 * local broadcasts. expandSaveLoad registers a receiver for five result actions under the given
 * prefix, sends an EXPAND that builds the playlist from the Audio595109 track arrays and saves it,
 * then sends the given LOAD intent; it checks the order of actions and the playlist id on each.
 * The managers differ in action prefix and in extra names: two use a "PlaylistManager.extra."
 * segment and one does not. Each test then checks the loaded playlist with assertTracks and the
 * fields that manager keeps, and some check the status for fresh, stale, missing or unreadable
 * files.
 */
package com.brameto.lagufiveminutesoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The three playlist manager services, driven by their intents and heard through their broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
  /**
   * Package prefix shared by the action and extra names built below.
   */
  private static final String P = "com.brameto.lagufiveminutesoffline.";
  /**
   * One file name serves every manager; each test saves into it before loading it.
   */
  private static final String FILE = "Audio595109_playlist.json";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Filled by receiver in arrival order and cleared at the start of each send, so received.get(0)
   * is the first broadcast answering the latest intent.
   */
  private final List<Intent> received = new ArrayList<>();
  private final BroadcastReceiver receiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      received.add(intent);
    }
  };

  @Before
  public void setUp()
  {
    Host.setUp();
  }

  @After
  public void tearDown()
  {
    // Removes the registration made in expandSaveLoad.
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
  }

  /** Sends the intent, runs the service and returns the broadcast actions, without their prefix. */
  private List<String> send(Intent intent)
  {
    received.clear();
    app.startService(intent);
    Host.run();
    List<String> actions = new ArrayList<>();
    for (Intent bcast : received) {
      // Keeps the text after the last dot, e.g. "...broadcast.PLAYLIST_SAVED" becomes
      // "PLAYLIST_SAVED", so the managers' different prefixes compare alike.
      actions.add(bcast.getAction().substring(bcast.getAction().lastIndexOf('.') + 1));
    }
    return actions;
  }

  private Playlist small()
  {
    // Only the name is given to the builder; description, language and settings are set after
    // build so later checks can see which of them each manager carries through save and load.
    Playlist.Builder builder = new Playlist.Builder(app);
    builder.name = "Audio595109/playlist_0";
    Playlist playlist = builder.build();
    playlist.description = "five tones";
    playlist.language = "en";
    playlist.settings = "s";
    return playlist;
  }

  /** EXPAND from the track arrays with saving after it, then LOAD of the saved file. */
  private void expandSaveLoad(Class<?> manager, String prefix, String extras, Intent load)
  {
    IntentFilter filter = new IntentFilter();
    // All five outcomes are listened for, so an ERROR or PLAYLIST_NOT_LOADED would show up in the
    // action list instead of going unheard.
    for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
      filter.addAction(prefix + "broadcast." + action);
    }
    // The default category is added so broadcasts sent with that category still match the filter.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    Intent expand = new Intent(prefix + "action.EXPAND", null, app, manager)
        .putExtra(extras + "FILES_RES_ID", R.array.Audio595109_track_files)
        .putExtra(extras + "TITLES_RES_ID", R.array.Audio595109_track_titles)
        .putExtra(extras + "DESCRIPTIONS_RES_ID", R.array.Audio595109_track_descriptions)
        .putExtra(extras + "TRACK_TYPES_RES_ID", R.array.Audio595109_track_types)
        .putExtra(extras + "FILENAME", FILE)
        .putExtra(extras + "SAVE_AFTER_EXPANDING", true);
    // The AudioService holds the small playlist before EXPAND; afterwards its playlist has the
    // three tracks from the arrays.
    AudioService player = Host.service(AudioService.class);
    player.setPlaylist(small());
    // The expansion is announced before the save that SAVE_AFTER_EXPANDING asks for, and nothing
    // else is broadcast.
    assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(expand));
    // Here received.get(0) is PLAYLIST_EXPANDED, and at the last assertion it is PLAYLIST_LOADED;
    // both carry the playlist's name as its id.
    assertEquals("Audio595109/playlist_0", received.get(0).getStringExtra(extras + "PLAYLIST_ID"));
    assertEquals(3, player.getPlaylist().size());
    assertEquals(Arrays.asList("PLAYLIST_LOADED"), send(load));
    assertEquals("Audio595109/playlist_0", received.get(0).getStringExtra(extras + "PLAYLIST_ID"));
  }

  private static void assertTracks(Playlist playlist)
  {
    assertEquals("Audio595109/playlist_0", playlist.name);
    assertEquals("Audio595109", playlist.folder);
    assertEquals(3, playlist.size());
    // Row 1 of the arrays: its uri is the bare file name, while path adds the folder, and it
    // counts as an asset.
    AudioItem item = playlist.getItem(1);
    assertEquals(Arrays.asList("Evening Tone", "track2.wav", "Audio595109/track2.wav", "A short tone at 330 Hz."),
        Arrays.asList(item.title, item.uri, item.path, item.description));
    assertTrue(item.isAsset());
  }

  @Test
  public void audio595109ManagerLoadsExpandsSavesAndReloadsFreshOrStale() throws Exception
  {
    String prefix = P + "Audio595109.PlaylistManager.";
    String extras = P + "PlaylistManager.extra.";
    // This intent carries only the file name, so the first load has no age limit.
    Intent load = new Intent(prefix + "action.LOAD", null, app, Audio595109_PlaylistManager.class)
        .putExtra(extras + "FILENAME", FILE);
    Audio595109_PlaylistManager.setCurrentPlaylist(small());
    expandSaveLoad(Audio595109_PlaylistManager.class, prefix, extras, load);
    Playlist loaded = Audio595109_PlaylistManager.getCurrentPlaylist();
    assertTracks(loaded);
    assertEquals("s", loaded.settings);
    assertEquals(PlaylistManagerStatus.FRESH, Audio595109_PlaylistManager.readStatus(app));

    // Sleeping 5 ms makes the saved file older than the 1 ms maximum age below, so the load is
    // refused as STALE.
    Thread.sleep(5);
    // putExtra changes load itself, so the age limit is also on the intent at the next send.
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), send(load.putExtra(extras + "MAX_AGE_MILLISECS", 1L)));
    assertEquals("STALE", received.get(0).getStringExtra(extras + "STATUS"));
    // With the file gone the status becomes NOT_FOUND and the broadcast names the missing file.
    app.deleteFile(FILE);
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), send(load));
    assertEquals("NOT_FOUND", received.get(0).getStringExtra(extras + "STATUS"));
    assertEquals(FILE, received.get(0).getStringExtra(extras + "FILENAME"));
  }

  @Test
  public void audioplayer2dbManagerUsesItsOwnStringsWithoutExtraSegment()
  {
    Audioplayer_1593626474_2db2fbbbc8_PlaylistManager.setCurrentPlaylist(small());
    // This manager's extras have no "extra." segment, so its keys are P + "PlaylistManager."
    // followed by the name.
    expandSaveLoad(Audioplayer_1593626474_2db2fbbbc8_PlaylistManager.class,
        Audioplayer_1593626474_2db2fbbbc8_PlaylistManager.getPrefix(), P + "PlaylistManager.",
        Audioplayer_1593626474_2db2fbbbc8_PlaylistManager.createLoadIntent(app, FILE));
    Playlist loaded = Audioplayer_1593626474_2db2fbbbc8_PlaylistManager.getCurrentPlaylist();
    assertTracks(loaded);
    assertEquals("five tones", loaded.description);
  }

  @Test
  public void audioplayerAc3ManagerExpandsUnderTheSameIdAndName() throws Exception
  {
    Audioplayer_1593626664_ac3e8d5e29_PlaylistManager.setCurrentPlaylist(small());
    expandSaveLoad(Audioplayer_1593626664_ac3e8d5e29_PlaylistManager.class,
        Audioplayer_1593626664_ac3e8d5e29_PlaylistManager.getActionPrefix(), P + "PlaylistManager.extra.",
        Audioplayer_1593626664_ac3e8d5e29_PlaylistManager.newLoadIntent(app, FILE));
    Playlist loaded = Audioplayer_1593626664_ac3e8d5e29_PlaylistManager.getCurrentPlaylist();
    assertTracks(loaded);
    assertEquals(Arrays.asList("five tones", "en"), Arrays.asList(loaded.description, loaded.language));
    assertEquals(PlaylistManagerStatus.FRESH, Audioplayer_1593626664_ac3e8d5e29_PlaylistManager.readStatus(app));

    // Overwrites the saved playlist with text that is not a playlist; the load then fails with
    // ERROR_LOADING, reported both in the broadcast and by readStatus.
    try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
      out.write("not a playlist".getBytes("UTF-8"));
    }
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), send(Audioplayer_1593626664_ac3e8d5e29_PlaylistManager.newLoadIntent(app, FILE)));
    assertEquals("ERROR_LOADING", received.get(0).getStringExtra(P + "PlaylistManager.extra.STATUS"));
    assertEquals(PlaylistManagerStatus.ERROR_LOADING, Audioplayer_1593626664_ac3e8d5e29_PlaylistManager.readStatus(app));
  }
}
