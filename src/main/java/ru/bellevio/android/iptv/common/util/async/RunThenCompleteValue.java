/*
 * Runnable that runs a task and then completes the promise with a value carried over from the
 * previous step.
 */
package ru.bellevio.android.iptv.common.util.async;

public final class RunThenCompleteValue implements Runnable {
    public final Runnable task;
    public final Promise promise;
    public final Object value;

    public RunThenCompleteValue(Runnable task, Promise promise, Object value) {
        this.task = task;
        this.promise = promise;
        this.value = value;
    }

    @Override
    public final void run() {
        task.run();
        promise.complete(value);
    }
}
