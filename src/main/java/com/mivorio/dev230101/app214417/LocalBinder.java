package com.mivorio.dev230101.app214417;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for services in this process: clients take the service itself from serviceRef.
 */
public class LocalBinder<S> extends Binder {
    final WeakReference<S> serviceRef;

    public LocalBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
