/*
 * Consumer that transforms a value with the mapper and completes the promise with the mapped
 * result.
 */
package ru.bellevio.android.iptv.common.util.async;

import androidx.arch.core.util.Function;
import androidx.core.util.Consumer;

public final class MapAndComplete implements Consumer {
    public final Function mapper;
    public final Promise promise;

    public MapAndComplete(Function mapper, Promise promise) {
        this.mapper = mapper;
        this.promise = promise;
    }

    @Override
    public final void accept(Object value) {
        // The mapper runs on whichever thread delivers the value to this listener.
        promise.complete(mapper.apply(value));
    }
}
