/*
 * Holds only a weak reference, so service.get() returns null once the service has been collected,
 * and callers must check for that.
 */
package com.EvroFen.Femea.de.Curio;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that AudioService and AudioCacheService return from onBind. Screens in the same process
 * read the service object from it; the weak reference does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> service;

    public LocalBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
