/*
 * Consumer that maps a value to a new promise and forwards that promise's result into its own
 * promise.
 */
package ru.bellevio.android.iptv.common.util.async;

import androidx.arch.core.util.Function;
import androidx.core.util.Consumer;

public final class ComposeConsumer implements Consumer {
    public final Function mapper;
    public final Promise promise;

    public ComposeConsumer(Function mapper, Promise promise) {
        this.mapper = mapper;
        this.promise = promise;
    }

    /**
     * The mapper must return a Promise; the target completes whenever that returned promise does,
     * possibly immediately.
     */
    @Override
    public final void accept(Object value) {
        ((Promise) mapper.apply(value)).addListener(promise::complete);
    }
}
