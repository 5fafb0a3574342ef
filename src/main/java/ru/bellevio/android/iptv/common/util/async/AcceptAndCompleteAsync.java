/*
 * Runnable that passes a stored value to a consumer and then completes the promise with the same,
 * unchanged value.
 */
package ru.bellevio.android.iptv.common.util.async;

import androidx.core.util.Consumer;

public final class AcceptAndCompleteAsync implements Runnable {
    public final Consumer consumer;
    public final Object value;
    public final Promise promise;

    public AcceptAndCompleteAsync(Consumer consumer, Object value, Promise promise) {
        this.consumer = consumer;
        this.value = value;
        this.promise = promise;
    }

    @Override
    public final void run() {
        consumer.accept(value);
        // Reached only if accept returns without throwing.
        promise.complete(value);
    }
}
