package com.mivorio.dev585695.app703883;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to bound clients; it holds its service weakly so a leaked binder does not keep
 * the service alive.
 */
class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
