/*
 * Handler subclass with a nested observer whose methods are bound by annotations to the ON_CREATE
 * and ON_DESTROY events of an androidx Lifecycle.
 */
package ru.bellevio.android.iptv.common.util;

import android.os.Handler;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

public class LifecycleHandler extends Handler {

    public static final int DEFAULT_STATE = 0;

    /**
     * LifecycleHandler_LifecycleObserverImpl_LifecycleAdapter invokes these two methods for the
     * matching events.
     */
    @SuppressWarnings("unused")
    protected class LifecycleObserverImpl implements LifecycleObserver {

        @SuppressWarnings("unused")
        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        public void onCreate() {
            throw null;
        }

        @SuppressWarnings("unused")
        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        public void onDestroy() {
            throw null;
        }
    }
}
