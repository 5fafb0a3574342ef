/*
 * Runnable that, when run, makes the target promise complete with the source promise's result.
 */
package ru.bellevio.android.iptv.common.util.async;

public final class ChainCompletion implements Runnable {
    public final Promise target;
    public final Promise source;

    public ChainCompletion(Promise source, Promise target) {
        this.source = source;
        this.target = target;
    }

    @Override
    public final void run() {
        // addListener calls this at once if source already holds a non-null result, otherwise when
        // source completes.
        source.addListener(target::complete);
    }
}
