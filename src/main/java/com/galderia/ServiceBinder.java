package com.galderia;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound local service to its client.
 */
public class ServiceBinder<T> extends Binder
{
  public final WeakReference<T> serviceReference;

  public ServiceBinder(T service)
  {
    serviceReference = new WeakReference<>(service);
  }
}
