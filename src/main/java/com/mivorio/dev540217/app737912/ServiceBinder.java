/*
 * Hands a service object to its own clients in the same process through the Binder that onBind
 * returns.
 */
package com.mivorio.dev540217.app737912;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. It carries a weak reference to the service, so
 * a client in this app's process calls the service object directly.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Being weak, the reference does not keep the service alive. Its get() returns null once the
     * service has been collected.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
