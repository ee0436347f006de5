/*
 * Launches the app under Robolectric from its launcher intent and provides helpers that the other
 * tests reuse. launch returns the resumed Audio595109, loadPlaylist sets a playlist on the manager
 * and then broadcasts that it has loaded, and texts gathers the visible text of a view tree.
 * Host.setUp runs before the activity is built, and Host.run runs after it is built and after each
 * broadcast. The start test draws the window into a PNG and prints its texts.
 */
package com.brameto.lagufiveminutesoffline;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app in Robolectric, its host here: from the launcher intent to a resumed
 * Audio595109, then writes a screenshot to target/screenshot.png and prints the texts on screen.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
  static Audio595109 launch() throws ClassNotFoundException
  {
    Host.setUp();
    Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("com.brameto.lagufiveminutesoffline");
    // The activity class comes from the launcher intent's component, so this follows whichever
    // activity the manifest marks as launcher; the cast on the next line throws if that activity
    // is not an Audio595109.
    Class<? extends Activity> launched = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
    // Robolectric's setup() takes the activity through create, start and resume and makes it
    // visible.
    Audio595109 activity = (Audio595109)Robolectric.buildActivity(launched, launcher).setup().get();
    Host.run();
    return activity;
  }

  /** Hands the running activity a playlist the way the playlist manager does: PLAYLIST_LOADED. */
  static void loadPlaylist(String[] files, String[] titles, String[] descriptions, String[] types)
  {
    Audio595109_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("Audio595109/playlist_0", "Audio595109/playlist_0")
        .addTracks(files, titles, descriptions, types).build());
    // The intent carries CATEGORY_DEFAULT, so it matches only receivers whose intent filter lists
    // that category.
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent(
        "com.brameto.lagufiveminutesoffline.Audio595109.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
    Host.run();
  }

  static List<String> texts(View view)
  {
    List<String> texts = new ArrayList<>();
    // isShown also checks every ancestor, so text inside a hidden parent is left out.
    if ((view instanceof TextView) && (view.isShown())) {
      texts.add(((TextView)view).getText().toString());
    }
    // Children are visited depth first in index order, so texts come out in the tree's layout
    // order.
    if (view instanceof ViewGroup)
    {
      for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
        texts.addAll(texts(((ViewGroup)view).getChildAt(i)));
      }
    }
    return texts;
  }

  @Test
  public void start() throws Exception
  {
    View screen = launch().getWindow().getDecorView();
    // The bitmap takes the decor view's laid-out size; createBitmap throws if either size is zero.
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    // The path is relative to the working directory, so the target folder must already exist.
    try (FileOutputStream out = new FileOutputStream("target/screenshot.png"))
    {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: target/screenshot.png");
    for (String text : texts(screen)) {
      System.out.println(text);
    }
  }
}
