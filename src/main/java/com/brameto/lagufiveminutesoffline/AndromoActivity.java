package com.brameto.lagufiveminutesoffline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view, the toolbar (the action bar) with its title and
 * up navigation, and hands the toolbar colors to the subclass.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract boolean getHandleCustomWindowColor();

  public abstract String[] getParentClassNamesArray();

  protected abstract boolean isDetailActivity();

  protected abstract boolean isParentReachable();

  protected abstract boolean isToolbarEnabled();

  protected abstract void onToolbarSwatchReady(int vibrantColor, int accentColor);

  protected abstract void setContentView();

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The layout goes in before the action bar is fetched. With no action bar (null), the hide and
    // up-arrow setup are skipped.
    setContentView();
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
    {
      if (!isToolbarEnabled()) {
        actionBar.hide();
      }
      // Shows the up arrow only when a parent can be reached. onOptionsItemSelected checks the
      // same flag before it navigates.
      actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState)
  {
    super.onPostCreate(savedInstanceState);
    // -1: no swatch color, the subclass takes its colors from the toolbar theme.
    onToolbarSwatchReady(-1, -1);
    // Posted to the decor view so the ad load runs later on the main thread, after onPostCreate
    // and the rest of the start-up work queued before it.
    getWindow().getDecorView().post(new Runnable()
    {
      @Override
      public final void run()
      {
        onDelayedAdLoad();
      }
    });
  }

  protected void setToolbarTitle(int resId)
  {
    setTitle(resId);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(resId);
    }
  }

  /**
   * This takes extra parameters, so it does not override the framework method. It hands back
   * showMenu unchanged.
   */
  public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showMenu)
  {
    return showMenu;
  }

  /**
   * Does nothing here. Subclasses that load ads override it.
   */
  public void onDelayedAdLoad() {}

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if ((item.getItemId() == android.R.id.home) && (isParentReachable()))
    {
      new ParentNavigator().navigateUp(this, getParentClassNamesArray());
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Finds the parent screen of an activity from the class names it lists, the nearest first.
   */
  public static class ParentNavigator
  {
    public boolean canNavigateUp(AndromoActivity activity, String style)
    {
      return findParent(activity, activity.getParentClassNamesArray()) != null;
    }

    /**
     * CLEAR_TOP brings a running instance of the parent forward and closes the screens above it.
     * This activity finishes even when no parent class is found.
     */
    void navigateUp(Activity activity, String[] classNames)
    {
      Class<?> parent = findParent(activity, classNames);
      if (parent != null)
      {
        Intent upIntent = new Intent(activity, parent);
        upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(upIntent);
      }
      activity.finish();
    }

    /**
     * The first listed name that loads wins. A null or empty array, or no loadable name, gives
     * null.
     */
    private static Class<?> findParent(Activity activity, String[] classNames)
    {
      if (classNames != null)
      {
        for (String className : classNames)
        {
          try
          {
            return Class.forName(className);
          }
          catch (ClassNotFoundException exception)
          {
            // A parent that is not part of this build is skipped.
          }
        }
      }
      return null;
    }
  }
}
