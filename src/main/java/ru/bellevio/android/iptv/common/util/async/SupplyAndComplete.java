/*
 * Runnable that calls the supplier and completes the promise with whatever it returns.
 */
package ru.bellevio.android.iptv.common.util.async;

import androidx.core.util.Supplier;

public final class SupplyAndComplete implements Runnable {
    public final Supplier supplier;
    public final Promise promise;

    public SupplyAndComplete(Supplier supplier, Promise promise) {
        this.supplier = supplier;
        this.promise = promise;
    }

    @Override
    public final void run() {
        // If get throws, complete is never called.
        promise.complete(supplier.get());
    }
}
