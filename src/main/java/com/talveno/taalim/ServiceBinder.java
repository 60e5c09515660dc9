/*
 * Passes a service to bound clients through a weak reference, so the binder alone does not keep
 * the service from being collected.
 */
package com.talveno.taalim;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the components that bind to it.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
