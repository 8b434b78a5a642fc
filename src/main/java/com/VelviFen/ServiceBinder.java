/*
 * Binder that gives bound clients their service through a weak reference, so the binder does not
 * keep it reachable.
 */
package com.VelviFen;

import java.lang.ref.WeakReference;

public class ServiceBinder<S extends android.app.Service> extends android.os.Binder {
    public final WeakReference<S> serviceReference;
    public ServiceBinder(S service) { serviceReference = new WeakReference<S>(service); }
}
