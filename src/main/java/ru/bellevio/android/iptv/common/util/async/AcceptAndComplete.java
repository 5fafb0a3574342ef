/*
 * Runnable that hands a stored value to a consumer, then completes the promise with that same
 * value.
 */
package ru.bellevio.android.iptv.common.util.async;

import androidx.core.util.Consumer;

public final class AcceptAndComplete implements Runnable {
    public final Consumer consumer;
    public final Object value;
    public final Promise promise;

    public AcceptAndComplete(Consumer consumer, Object value, Promise promise) {
        this.consumer = consumer;
        this.value = value;
        this.promise = promise;
    }

    @Override
    public final void run() {
        consumer.accept(value);
        // Runs only after accept returns normally; if the consumer throws, the promise stays
        // incomplete.
        promise.complete(value);
    }
}
