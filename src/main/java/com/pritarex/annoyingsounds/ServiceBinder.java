package com.pritarex.annoyingsounds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to in-process clients of a local service. The weak reference lets the service be
 * collected after it is destroyed even while a client still holds the binder.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
