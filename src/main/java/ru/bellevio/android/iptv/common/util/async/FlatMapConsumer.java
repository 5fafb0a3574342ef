/*
 * Consumer that asks the mapper for a promise of a Boolean and completes its own promise with the
 * original value only if that promise yields true.
 */
package ru.bellevio.android.iptv.common.util.async;

import androidx.arch.core.util.Function;
import androidx.core.util.Consumer;

public final class FlatMapConsumer implements Consumer {
    public final Function mapper;
    public final Promise promise;

    public FlatMapConsumer(Function mapper, Promise promise) {
        this.mapper = mapper;
        this.promise = promise;
    }

    @Override
    public final void accept(Object value) {
        ((Promise) mapper.apply(value)).addListener(new CompleteIfTrue(promise, value));
    }
}
