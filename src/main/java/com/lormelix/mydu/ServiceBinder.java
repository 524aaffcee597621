package com.lormelix.mydu;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that local services return from onBind. It holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive; serviceRef.get() is then null.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
