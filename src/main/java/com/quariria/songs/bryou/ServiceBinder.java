package com.quariria.songs.bryou;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder that hands the bound service to its clients without keeping it alive.
 */
class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
