/*
 * Consumer that completes a promise with a fixed value, but only when the tested input is Boolean
 * true.
 */
package ru.bellevio.android.iptv.common.util.async;

import androidx.core.util.Consumer;

public final class CompleteIfTrue implements Consumer {
    public final Promise promise;
    public final Object value;

    public CompleteIfTrue(Promise promise, Object value) {
        this.promise = promise;
        this.value = value;
    }

    @Override
    public final void accept(Object test) {
        // False leaves the promise incomplete; a non-Boolean input throws ClassCastException.
        if ((Boolean) test) {
            promise.complete(value);
        }
    }
}
