package com.brameto.lagufiveminutesoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Does the host's part under Robolectric, which runs no services by itself: each started intent
 * goes to its real service, bindService hands out the real binders, storage is mounted and every
 * media data source plays for five seconds.
 */
public final class Host
{
  /**
   * One instance per service class, created on first use and kept until setUp clears the map.
   */
  private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
  // Robolectric lists bound intents among the started ones: these are never started.
  private static final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
  /**
   * Compared by identity, so the same intent object seen twice in one run is handled only once.
   */
  private static final Set<Intent> handled = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
  /**
   * Keeps growing across runs, so every onStartCommand gets a new start id.
   */
  private static int startId;

  private Host() {}

  public static void setUp()
  {
    services.clear();
    bindOnly.clear();
    resetLocalBroadcasts();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    Application app = RuntimeEnvironment.getApplication();
    ShadowApplication shadowApp = shadowOf(app);
    // START and the cache service are only ever bound. PLAY is bound too, but is still started, so
    // it is left out of bindOnly.
    bindOnly.add(bindable(shadowApp, AudioService.class, "com.brameto.lagufiveminutesoffline.audio.action.START"));
    bindable(shadowApp, AudioService.class, "com.brameto.lagufiveminutesoffline.audio.action.PLAY");
    bindOnly.add(bindable(shadowApp, AudioCacheService.class, null));
  }

  private static Intent.FilterComparison bindable(ShadowApplication shadowApp, Class<? extends Service> serviceClass, String action)
  {
    Application app = RuntimeEnvironment.getApplication();
    Intent intent = new Intent(action, null, app, serviceClass);
    // Binding this intent hands out the binder of the single service instance that service()
    // keeps.
    shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass), service(serviceClass).onBind(intent));
    return new Intent.FilterComparison(intent);
  }

  @SuppressWarnings("unchecked")
  public static synchronized <T extends Service> T service(Class<T> serviceClass)
  {
    ServiceController<? extends Service> controller = services.get(serviceClass);
    if (controller == null)
    {
      // create() runs onCreate once. Later starts and binds reuse this instance.
      controller = Robolectric.buildService(serviceClass).create();
      services.put(serviceClass, controller);
    }
    return (T)controller.get();
  }

  /** Runs every started service intent and the main looper until nothing is left to do. */
  public static void run()
  {
    ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
    handled.clear();
    // Idled first, so that work already posted can start services.
    shadowOf(Looper.getMainLooper()).idle();
    Intent intent;
    while ((intent = shadowApp.getNextStartedService()) != null)
    {
      // A started intent that is bound too comes twice: the second time it is the bind.
      if ((bindOnly.contains(new Intent.FilterComparison(intent))) || (!handled.add(intent))) {
        continue;
      }
      Service service;
      try
      {
        service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
      }
      catch (ClassNotFoundException exception)
      {
        throw new IllegalStateException(exception);
      }
      service.onStartCommand(intent, 0, ++startId);
      if (service instanceof IntentService) {
        // An IntentService does its work on its worker looper, which must be idled here; the main
        // looper then delivers the results posted back.
        shadowOf(workerLooper((IntentService)service)).idle();
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  // The broadcast manager is a static singleton: a new test gets a new one, without the receivers
  // of an earlier test's activities.
  private static void resetLocalBroadcasts()
  {
    try
    {
      // mInstance is the singleton's private field. Clearing it makes getInstance build a new
      // manager.
      Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
      instance.setAccessible(true);
      instance.set(null, null);
    }
    catch (ReflectiveOperationException exception)
    {
      throw new IllegalStateException(exception);
    }
  }

  private static Looper workerLooper(IntentService service)
  {
    try
    {
      // mServiceLooper is IntentService's private worker looper.
      Field looper = IntentService.class.getDeclaredField("mServiceLooper");
      looper.setAccessible(true);
      return (Looper)looper.get(service);
    }
    catch (ReflectiveOperationException exception)
    {
      throw new IllegalStateException(exception);
    }
  }
}
