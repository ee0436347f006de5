/*
 * Checks AudioService on its own, with Host running its intents. setUp gives it a playlist built
 * from the app's track resources. The create listener keeps the newest shadow player, so a test
 * can end the current track or see whether a new player was made.
 */
package com.brameto.lagufiveminutesoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The service's own rules: the end of a track, the ends of the list, playlists handed over. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
  private static final String P = "com.brameto.lagufiveminutesoffline.";
  private final Application app = RuntimeEnvironment.getApplication();
  private AudioService service;
  private Playlist playlist;
  private ShadowMediaPlayer player;

  @Before
  public void setUp()
  {
    Host.setUp();
    ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
    service = Host.service(AudioService.class);
    playlist = playlist("Audio595109/playlist_0");
    service.setPlaylist(playlist);
  }

  private Playlist playlist(String name)
  {
    Playlist.Builder builder = new Playlist.Builder(app);
    builder.name = name;
    return builder.fromResources(app, R.array.Audio595109_track_files, R.array.Audio595109_track_titles,
        R.array.Audio595109_track_descriptions, R.array.Audio595109_track_types).build();
  }

  private Intent intent(String action, int track)
  {
    return new Intent(action, null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", track);
  }

  private void send(String action, int track)
  {
    app.startService(intent(action, track));
    Host.run();
  }

  private void endTrack()
  {
    // Fires the completion listener as if the track had played to its end, then lets the service
    // react.
    player.invokeCompletionListener();
    Host.run();
  }

  @Test
  public void theEndOfATrackObeysTheRepeatMode()
  {
    service.setRepeatMode(Playlist.RepeatMode.OFF);
    send(service.getPlayAction(), 1);
    // With repeat off, ending track 1 moves on to track 2, and ending the last track stops
    // playback without moving.
    endTrack();
    assertEquals(2, playlist.getPosition());
    assertTrue(service.isPlaying());
    endTrack();
    assertTrue(service.isStopped());
    assertEquals(2, playlist.getPosition());

    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    send(service.getPlayAction(), 2);
    // Repeating one track replays it on a newly created player and keeps the position.
    ShadowMediaPlayer ended = player;
    endTrack();
    assertTrue(service.isPlaying() && (ended != player));
    assertEquals(2, playlist.getPosition());

    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    // Repeating all tracks wraps from the last track back to the first.
    endTrack();
    assertTrue(service.isPlaying());
    assertEquals("Morning Tone", service.getCurrentItem().title);
  }

  @Test
  public void previousAndNextStopAtTheEndsOfTheList()
  {
    send(service.getPlayAction(), 0);
    ShadowMediaPlayer first = player;
    // Previous at the first track keeps the same player, so playback was not restarted.
    send(service.getPreviousAction(), -1);
    assertSame(first, player);
    assertEquals(0, playlist.getPosition());
    send(service.getNextAction(), -1);
    assertEquals("Evening Tone", service.getCurrentItem().title);
    send(service.getPlayAction(), 2);
    ShadowMediaPlayer last = player;
    // Next at the last track likewise leaves the player and the position alone and keeps playing.
    send(service.getNextAction(), -1);
    assertSame(last, player);
    assertEquals(2, playlist.getPosition());
    assertTrue(service.isPlaying());
  }

  @Test
  public void playlistsAreHandedOverByTheirId() throws Exception
  {
    // A playlist under another name is not taken, while a newer one under the service's own
    // playlist name replaces it; each check follows a run of the main looper.
    AudioService.onPlaylistLoaded(playlist("Other/playlist_1"));
    shadowOf(Looper.getMainLooper()).idle();
    assertSame(playlist, service.getPlaylist());
    Playlist newer = playlist("Audio595109/playlist_0");
    AudioService.onPlaylistExpanded(newer);
    shadowOf(Looper.getMainLooper()).idle();
    assertSame(newer, service.getPlaylist());

    // After a download: the service holds another playlist, so it loads the one named and plays.
    new Playlist.PlaylistLoader(playlist).write(app, "Audio595109_playlist.json");
    service.setPlaylist(playlist("Other/playlist_1"));
    // The PLAY intent names the written playlist by id and carries a pending intent that asks the
    // playlist manager to load it from the JSON file.
    Intent play = intent(P + "audio.action.PLAY", 1).putExtra(P + "extra.PLAYLIST_ID", playlist.id)
        .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
            Audio595109_PlaylistManager.createLoadIntent(app, "Audio595109_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
    app.startService(play);
    Host.run();
    assertEquals(playlist.id, service.getPlaylist().id);
    assertTrue(service.isPlaying());
    assertEquals("Evening Tone", service.getCurrentItem().title);
  }
}
