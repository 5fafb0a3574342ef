/*
 * Runnable that runs a task and then completes the promise with the shared NO_VALUE marker, since
 * the task yields no result.
 */
package ru.bellevio.android.iptv.common.util.async;

public final class RunThenCompleteVoid implements Runnable {
    public final Runnable task;
    public final Promise promise;

    public RunThenCompleteVoid(Runnable task, Promise promise) {
        this.task = task;
        this.promise = promise;
    }

    @Override
    public final void run() {
        task.run();
        promise.complete(Promise.NO_VALUE);
    }
}
