package com.mivorio.dev850235.app1033414;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services (AudioService, AudioCacheService). Clients in the
 * same process take the service itself from serviceRef. The reference is weak so a connection
 * kept by a page never keeps a destroyed service alive; get() may therefore return null.
 */
class ServiceBinder<T extends Service> extends Binder {
    final WeakReference<T> serviceRef;

    ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
