/*
 * Runnable that runs a task, then completes with Promise.NO_VALUE, a non-null marker so listeners
 * added later still fire.
 */
package ru.bellevio.android.iptv.common.util.async;

public final class RunThenCompleteVoidAsync implements Runnable {
    public final Runnable task;
    public final Promise promise;

    public RunThenCompleteVoidAsync(Runnable task, Promise promise) {
        this.task = task;
        this.promise = promise;
    }

    @Override
    public final void run() {
        task.run();
        promise.complete(Promise.NO_VALUE);
    }
}
