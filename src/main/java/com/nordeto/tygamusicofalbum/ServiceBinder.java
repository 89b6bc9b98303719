/*
 * Carries a service object inside a Binder, so a client in the same process can cast the binder
 * and call getService.
 */
package com.nordeto.tygamusicofalbum;

import android.os.Binder;

public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
