/*
 * A client reads the service with serviceReference.get(), which returns null once the service has
 * been collected, so every use needs a null check.
 */
package com.mivorio.chikhchoadev786971.app893464;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service; the reference is weak so the binder does not keep the
 * service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
