package com.brameto.lagufiveminutesoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives each PendingIntent its own request code, so two never match and overwrite each other.
 */
public final class RequestCodeGenerator
{
  /**
   * Starts at 1 in each process, so codes repeat after a restart.
   */
  private static final AtomicInteger lastCode = new AtomicInteger();

  private RequestCodeGenerator() {}

  public static int next()
  {
    return lastCode.incrementAndGet();
  }
}
