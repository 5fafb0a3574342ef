/*
 * Consumer that passes a value on to a promise only when a predicate accepts it.
 */
package ru.bellevio.android.iptv.common.util.async;

import androidx.core.util.Consumer;
import androidx.core.util.Predicate;

public final class FilterConsumer implements Consumer {
    public final Predicate predicate;
    public final Promise promise;

    public FilterConsumer(Predicate predicate, Promise promise) {
        this.predicate = predicate;
        this.promise = promise;
    }

    @Override
    public final void accept(Object value) {
        // A rejected value leaves the promise incomplete, so nothing chained after it ever runs.
        if (predicate.test(value)) {
            promise.complete(value);
        }
    }
}
