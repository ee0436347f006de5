/*
 * Drives the Audio595109 screen through Robolectric and checks what AudioService and the views
 * report after each user action. setUp stores every ShadowMediaPlayer the code creates in player,
 * so a test can move a player's position and tell a resumed player from a new one. Each action
 * goes through click, menu or onItemClick and is followed by Host.run() before anything is
 * asserted. The main looper is idled by hand wherever time has to pass on screen. tearDown resets
 * DataSource, so a transform set by one test does not carry into the next.
 */
package com.brameto.lagufiveminutesoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/** The playback jobs, done on Audio595109 as a user would, through the real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
  private ActivityController<Audio595109> controller;
  private Audio595109 activity;
  private ShadowMediaPlayer player;

  @Before
  public void setUp()
  {
    Host.setUp();
    // The listener replaces player on every creation, so after a track change player is the new
    // instance while a local copy keeps the old one for comparison.
    ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
    activity = open();
  }

  @After
  public void tearDown()
  {
    DataSource.reset();
  }

  private ActivityController<Audio595109> start()
  {
    // The package's launch intent opens the activity as a launcher tap would; setup() then takes
    // it through create, start and resume.
    Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("com.brameto.lagufiveminutesoffline");
    return Robolectric.buildActivity(Audio595109.class, launcher).setup();
  }

  private Audio595109 open()
  {
    // The controller is kept so a test can pause, stop and destroy this activity later, as the
    // restart in shuffleAndRepeatAreKeptAndObeyed does.
    controller = start();
    Host.run();
    return controller.get();
  }

  private AudioService service()
  {
    return Host.service(AudioService.class);
  }

  private String text(int id)
  {
    return ((TextView)activity.findViewById(id)).getText().toString();
  }

  private void click(int id)
  {
    activity.findViewById(id).performClick();
    Host.run();
  }

  private void menu(int id)
  {
    activity.onOptionsItemSelected(new RoboMenuItem(id));
    Host.run();
  }

  private void idle(long millis)
  {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  @Test
  public void tappingARowPlaysItsTrackAndTheControlsFollow()
  {
    activity.onItemClick(1);
    Host.run();
    assertTrue(service().isPlaying());
    assertEquals("Evening Tone", text(R.id.track_title));
    // Total length of row 1, shown as minutes and seconds.
    assertEquals("0:05", text(R.id.time_total));
    // Play and pause swap visibility: while a track plays only pause is shown.
    assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    // Worked numbers: position 2000 plus 1000 ms of idled time gives 3000, so the seek bar's
    // progress divided by 1000 is 3 and the label reads 0:03.
    player.setCurrentPosition(2000);
    idle(1000);
    assertEquals(3, ((SeekBar)activity.findViewById(R.id.seekbar)).getProgress() / 1000);
    assertEquals("0:03", text(R.id.time_current));
  }

  @Test
  public void playPauseNextPreviousSeekAndStop()
  {
    activity.onItemClick(0);
    Host.run();
    click(R.id.pause);
    assertTrue(service().isPaused());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    // Half a second of paused time is enough for the current-time label to be hidden; it must be
    // visible again once play resumes.
    idle(500);
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
    // Kept to prove that resuming reuses the paused player instead of creating a new one.
    ShadowMediaPlayer paused = player;
    click(R.id.play);
    assertTrue(service().isPlaying());
    assertTrue(paused == player);
    assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

    // Row 0 is Morning Tone and row 1 Evening Tone, so next then previous returns to the starting
    // track.
    click(R.id.next);
    assertEquals("Evening Tone", text(R.id.track_title));
    click(R.id.prev);
    assertEquals("Morning Tone", text(R.id.track_title));

    SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
    // Called with fromUser true, as a drag would be; 2500 ms shows as 0:02, so the seconds are cut
    // down, not rounded up.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
    Host.run();
    assertEquals(2500, player.getCurrentPositionRaw());
    assertEquals(2500, seekBar.getProgress());
    assertEquals("0:02", text(R.id.time_current));

    menu(R.id.stop);
    assertTrue(service().isStopped());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    assertEquals("", text(R.id.track_title));
  }

  @Test
  public void shuffleAndRepeatAreKeptAndObeyed()
  {
    // Each repeat click moves one step and shows a toast: the first gives repeat of the current
    // song, the second repeat of all songs.
    click(R.id.indicator_repeat);
    assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
    click(R.id.indicator_repeat);
    assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
    click(R.id.indicator_shuffle);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
    // The menu sets the modes directly; these are the values expected back after the restart.
    menu(R.id.shuffle_mode_off);
    menu(R.id.repeat_mode_single);
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());

    // Restart: a new service and a new activity read the modes back from the preferences.
    controller.pause().stop().destroy();
    Host.setUp();
    activity = open();
    assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
    // With ONE_TRACK repeat, the end of row 2 starts a new player on the same track instead of
    // moving on.
    activity.onItemClick(2);
    Host.run();
    ShadowMediaPlayer ended = player;
    ended.invokeCompletionListener();
    Host.run();
    assertTrue(service().isPlaying());
    assertTrue(ended != player);
    assertEquals("Night Tone", text(R.id.track_title));
  }

  @Test
  public void shareWhatPlaysOrAChosenTrack()
  {
    activity.onItemClick(0);
    Host.run();
    activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
    Intent shared = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, shared.getAction());
    assertEquals("Listening to Morning Tone", shared.getStringExtra(Intent.EXTRA_TEXT));

    // Item id 2 is the row and group 4 picks share, so the text names Night Tone even though
    // Morning Tone is playing.
    RoboMenuItem row = new RoboMenuItem(2);
    row.setGroupId(4);
    activity.onContextItemSelected(row);
    assertEquals("Listening to Night Tone", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void aTrackThatFailsToPrepareShowsTheErrorInTheTitle()
  {
    // Every file descriptor maps to the data source "asset", so the IOException registered for
    // that source is raised when the track is set up.
    DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset");
    ShadowMediaPlayer.addException(DataSource.toDataSource("asset"), new IOException("Cannot read track1.wav"));
    activity.onItemClick(0);
    Host.run();
    assertTrue(service().isStopped());
    // The exception's message takes the place of the title.
    assertEquals("Cannot read track1.wav", text(R.id.track_title));
  }
}
