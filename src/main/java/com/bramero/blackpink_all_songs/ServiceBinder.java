/*
 * The service reference is fixed at construction, and getService returns that same instance on
 * every call, which AppHost.bindAudioCache casts and relies on.
 */
package com.bramero.blackpink_all_songs;

import android.os.Binder;

/**
 * The Binder a bound client receives; it hands back the service that created it.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
