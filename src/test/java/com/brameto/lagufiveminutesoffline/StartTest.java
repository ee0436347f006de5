/*
 * Checks the app's first screen and how it reacts to a loaded playlist, using the helpers in
 * Start. The first test expects the three bundled track titles, the empty player state and visible
 * controls. The second test sends the loaded broadcast with a one-track playlist and expects the
 * list to show only that track.
 */
package com.brameto.lagufiveminutesoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
  @Test
  public void launcherOpensTheListAndControls() throws Exception
  {
    Audio595109 activity = Start.launch();
    List<String> texts = Start.texts(activity.getWindow().getDecorView());
    // containsAll ignores order and extra texts; the full list is the failure message, so a
    // failure shows everything that was on screen.
    assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Five Minutes Music", "Morning Tone", "Evening Tone",
        "Night Tone", "No track playing", "0:00")));
    assertEquals(3, ((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    for (int id : new int[] { R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar }) {
      assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
    }
  }

  @Test
  public void playlistLoadedBroadcastShowsTheManagersPlaylist() throws Exception
  {
    Audio595109 activity = Start.launch();
    Start.loadPlaylist(new String[] { "a.wav" }, new String[] { "Loaded Tone" }, new String[] { "" }, new String[] { "asset" });
    // Only the list is searched, so header and control texts are excluded; one entry means the
    // three launch rows are gone and the empty description added no visible text.
    List<String> texts = Start.texts(activity.findViewById(R.id.recycler));
    assertEquals(Arrays.asList("Loaded Tone"), texts);
  }
}
