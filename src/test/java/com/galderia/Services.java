package com.galderia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for the services the app starts: one instance a class, onStartCommand on the main thread
 * and an IntentService's work on its own worker thread, as Android runs them.
 */
final class Services
{
  private final Map<Class<?>, Service> running = new HashMap<>();
  /** Every intent the app started a service with, in order. */
  final List<Intent> started = new ArrayList<>();

  /**
   * LocalBroadcastManager keeps one instance for the whole run; each test starts with a new one, so that no
   * receiver of an earlier test's services hears this test's broadcasts.
   */
  Services()
  {
    try
    {
      Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
      instance.setAccessible(true);
      instance.set(null, null);
    }
    catch (ReflectiveOperationException e)
    {
      throw new AssertionError(e);
    }
  }

  /** Uses this instance for the intents to its class. */
  void use(Service service)
  {
    running.put(service.getClass(), service);
  }

  /** The intents the app binds services with, which Robolectric lists among the started ones. */
  private final List<Intent> bindIntents = new ArrayList<>();

  /**
   * Creates the service and lets the app bind it with intents of these actions (null: none), as Android would
   * when a screen binds it.
   */
  <T extends Service> T host(Class<T> type, String... actions)
  {
    Application application = RuntimeEnvironment.getApplication();
    T service = Robolectric.buildService(type).create().get();
    use(service);
    for (String action : actions)
    {
      Intent bind = new Intent(action, null, application, type);
      bindIntents.add(bind);
      shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(application, type),
          service.onBind(new Intent()));
    }
    return service;
  }

  /** Hands each intent the app has started a service with to its service's onStartCommand. */
  void start()
  {
    Application application = RuntimeEnvironment.getApplication();
    for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; )
    {
      if (isBind(intent))
      {
        continue;
      }
      started.add(intent);
      try
      {
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Service service = running.get(type);
        if (service == null)
        {
          service = Robolectric.buildService(type, intent).create().get();
          running.put(type, service);
        }
        service.onStartCommand(intent, 0, started.size());
      }
      catch (ClassNotFoundException e)
      {
        throw new AssertionError(e);
      }
    }
  }

  private boolean isBind(Intent intent)
  {
    for (Intent bind : bindIntents)
    {
      if (bind.filterEquals(intent))
      {
        return true;
      }
    }
    return false;
  }

  /** Runs the started services until all their work is done and every broadcast is delivered. */
  void runAll()
  {
    do
    {
      start();
      for (Service service : running.values())
      {
        if (service instanceof IntentService)
        {
          shadowOf(workerLooper((IntentService) service)).idle();
        }
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
    while (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
  }

  /** Delivers main-thread work until the condition holds, for at most ten seconds. */
  static void waitFor(BooleanSupplier condition) throws InterruptedException
  {
    waitFor(condition, 10000);
  }

  static void waitFor(BooleanSupplier condition, int millis) throws InterruptedException
  {
    for (int i = 0; i < millis / 10 && !condition.getAsBoolean(); i++)
    {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }

  private static Looper workerLooper(IntentService service)
  {
    try
    {
      Field field = IntentService.class.getDeclaredField("mServiceLooper");
      field.setAccessible(true);
      return (Looper) field.get(service);
    }
    catch (ReflectiveOperationException e)
    {
      throw new AssertionError(e);
    }
  }
}
