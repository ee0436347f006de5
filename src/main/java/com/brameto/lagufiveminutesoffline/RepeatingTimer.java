package com.brameto.lagufiveminutesoffline;

import android.os.Handler;

/**
 * Runs a task every half second on the main thread between start() and stop().
 */
public class RepeatingTimer
{
  private static final long INTERVAL_MILLIS = 500L;
  /**
   * The Handler binds to the looper of the constructing thread, so create this on the main thread.
   */
  private final Handler handler = new Handler();
  private final Runnable task;
  private final Runnable repeater = new Runnable()
  {
    @Override
    public final void run()
    {
      task.run();
      handler.postDelayed(this, INTERVAL_MILLIS);
    }
  };

  public RepeatingTimer(Runnable task)
  {
    this.task = task;
  }

  public void start()
  {
    // Removing first keeps a second start() from running two chains. The first run comes after 500
    // ms.
    handler.removeCallbacks(repeater);
    handler.postDelayed(repeater, INTERVAL_MILLIS);
  }

  public void stop()
  {
    handler.removeCallbacks(repeater);
  }
}
