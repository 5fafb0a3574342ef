package ru.bellevio.android.iptv.common.util.async;

import android.os.Looper;

import androidx.core.util.Supplier;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Used to fork tasks to background and main threads.
 * Promises are cancelled on {@link #shutdown()}.
 */
public class TaskScheduler {

    /**
     * Shared by all instances; used as message ids of handlers.
     */
    private static int nextId = 109238798;

    /**
     * Executor for main thread.
     */
    final TaskExecutor mainExecutor;

    /**
     * Executor for background.
     */
    final TaskExecutor backgroundExecutor;

    // Collection of all pending promises.
    private List<Promise> promises = new CopyOnWriteArrayList<>();

    public TaskScheduler(TaskExecutor backgroundExecutor, int id) {
        this.backgroundExecutor = backgroundExecutor;
        // The id is the message what for the main handler; cancelAll removes only messages with
        // this id, which keeps schedulers sharing the main looper apart.
        this.mainExecutor = new HandlerTaskExecutor(Looper.getMainLooper(), id);
    }

    /**
     * Creates new TaskScheduler.
     *
     * @return new instance of a scheduler.
     */
    public static TaskScheduler create() {
        return new TaskScheduler(new PoolTaskExecutor(), nextId++);
    }

    /**
     * Creates new TaskScheduler for looper object.
     *
     * @param looper Looper object.
     * @return instance of a scheduler.
     */
    public static TaskScheduler forLooper(Looper looper) {
        // Both the background and the main handler use the same id, and each has its own Handler,
        // so their cancelAll calls remain separate.
        int id = nextId++;
        return new TaskScheduler(new HandlerTaskExecutor(looper, id), id);
    }

    /**
     * @param supplier operation to perform in other thread.
     * @return Promise that runs supplier operation.
     */
    public Promise supplyAsync(Supplier supplier) {
        Promise promise = new Promise(this, backgroundExecutor);
        promise.execute(new SupplyAndComplete(supplier, promise));
        return promise;
    }

    /**
     * @param runnable runnable operation.
     * @return Promise that runs runnable in background.
     */
    public Promise runAsync(Runnable runnable) {
        Promise promise = new Promise(this, backgroundExecutor);
        promise.execute(new RunThenCompleteVoid(runnable, promise));
        return promise;
    }

    /**
     * Cancels all pending promises and pending tasks of both executors.
     */
    public void shutdown() {
        // Cancelling first stops any completion that is still in flight from running listeners,
        // before the pending tasks are dropped.
        for (Promise promise: promises) {
            promise.cancel();
        }
        promises.clear();
        mainExecutor.cancelAll();
        backgroundExecutor.cancelAll();
    }

    public TaskExecutor currentExecutor() {
        TaskExecutor executor;
        // Lets a chained promise continue on the thread family of its caller, using main for the
        // main looper and the background executor for everything else.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            executor = this.mainExecutor;
        } else {
            executor = this.backgroundExecutor;
        }
        return executor;
    }

    /**
     * Creates instance of Promise which is already completed.
     *
     * @param result a value to set to promise.
     * @return completed promise.
     */
    public Promise completed(Object result) {
        // Registered but never completed, so it stays in the pending list until shutdown.
        Promise promise = new Promise(this, backgroundExecutor);
        promise.setResult(result);
        return promise;
    }

    void register(Promise promise) {
        promises.add(promise);
    }

    void unregister(Promise promise) {
        promises.remove(promise);
    }

    public Promise chain(Promise from) {
        // The result is set by ChainCompletion on the caller's executor, not directly by this
        // call.
        Promise to = new Promise(this, currentExecutor());
        to.execute(new ChainCompletion(from, to));
        return to;
    }

    /**
     * @param runnable runnable operation.
     * @return Promise that runs runnable on main thread.
     */
    public Promise runOnMain(Runnable runnable) {
        Promise promise = new Promise(this, this.mainExecutor);
        promise.execute(new RunThenCompleteVoidAsync(runnable, promise));
        return promise;
    }
}
