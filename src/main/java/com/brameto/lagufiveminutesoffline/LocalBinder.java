package com.brameto.lagufiveminutesoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client of this process the service itself. The reference is weak, so a binder
 * kept by a client does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder
{
  /**
   * get() returns null once the service has been collected, so callers must check.
   */
  final WeakReference<T> service;

  public LocalBinder(T service)
  {
    this.service = new WeakReference<>(service);
  }
}
