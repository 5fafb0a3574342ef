/*
 * Dispatches lifecycle events to a LifecycleHandler.LifecycleObserverImpl without reflection.
 * callMethods maps ON_CREATE to onCreate and ON_DESTROY to onDestroy, and ignores every other
 * event.
 */
package ru.bellevio.android.iptv.common.util;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class LifecycleHandler_LifecycleObserverImpl_LifecycleAdapter implements GeneratedAdapter {
    final LifecycleHandler.LifecycleObserverImpl observer;

    LifecycleHandler_LifecycleObserverImpl_LifecycleAdapter(LifecycleHandler.LifecycleObserverImpl observer) {
        this.observer = observer;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // The observer has no methods for any-event delivery, so that pass does nothing.
        if (onAny) {
            return;
        }

        if (event == Lifecycle.Event.ON_CREATE) {
            // With a logger, the method runs only if the logger approves the call; without one it
            // always runs.
            if (!hasLogger || logger.approveCall("onCreate", 1)) {
                this.observer.onCreate();
            }

            return;
        }

        if (event == Lifecycle.Event.ON_DESTROY) {
            if (!hasLogger || logger.approveCall("onDestroy", 1)) {
                this.observer.onDestroy();
            }
            return;
        }
    }
}
