package com.rallator.salahboukatier;

import android.os.Binder;

/** The Binder a local service returns from onBind; a bound client takes the service from it. */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
