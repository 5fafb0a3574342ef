package ru.bellevio.android.iptv.common.util.async;

import androidx.arch.core.util.Function;
import androidx.core.util.Consumer;
import androidx.core.util.Predicate;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Provides ability to run operations in thread pool and/or the main thread and return
 * the value to any of those threads.
 * <p>
 * For example:
 * <code>
 * taskScheduler.supplyAsync(() -> api.loadSmth())
 * .thenRunOnMain(() -> showProgressBar())
 * .thenAcceptOnBackground(json -> data.updateTable(json));
 * </code>
 */
public class Promise {

    /**
     * Sentinel result for void operations; a null result would be treated as not yet completed.
     */
    static final Object NO_VALUE = new Object();

    private final TaskScheduler scheduler;
    private final TaskExecutor executor;

    /**
     * A null value means incomplete, so a promise completed with null never runs listeners that
     * are added later.
     */
    private final AtomicReference result = new AtomicReference<>();

    private final List<Consumer> listeners = new CopyOnWriteArrayList<>();

    private final AtomicBoolean cancelled = new AtomicBoolean();

    protected Promise(final TaskScheduler scheduler, final TaskExecutor executor) {
        this.scheduler = scheduler;
        this.executor = executor;
        // Every promise is registered on construction so that shutdown can cancel it.
        scheduler.register(this);
    }

    /**
     * Method which is used to chain executions via {@link AcceptAndCompleteAsync}.
     *
     * @param promise - next promise in chain.
     * @param consumer - operation to perform.
     * @param value - value argument of operation.
     */
    static void postAccept(
            final Promise promise,
            final Consumer consumer,
            final Object value) {

        Runnable action = new AcceptAndCompleteAsync(consumer, value, promise);
        promise.executor.submit(action);
    }

    /**
     * Helper method which is used to chain executions via {@link RunThenCompleteValue}.
     *
     * @param promise - next promise in chain.
     * @param runnable - operation to perform.
     * @param value - value argument of operation.
     */
    static void postRun(final Promise promise, final Runnable runnable, Object value) {
        Runnable wrapper = new RunThenCompleteValue(runnable, promise, value);
        promise.executor.submit(wrapper);
    }

    /**
     * Helper method which is used to chain executions via {@link AcceptAndComplete}.
     *
     * @param promise - next promise in chain.
     * @param consumer -operation to perform
     * @param value - value argument of operation.
     */
    static void postAcceptValue(
            final Promise promise,
            final Consumer consumer,
            final Object value) {
        Runnable action = new AcceptAndComplete(consumer, value, promise);
        promise.executor.submit(action);
    }


    /**
     * Cancels promise and doesn't allow any passing operations to execute.
     */
    void cancel() {
        cancelled.set(true);
    }

    void setResult(Object result) {
        this.result.set(result);
    }

    /**
     * Completes this promise and runs all subsequent listeners.
     *
     * @param result - result of completion.
     */
    protected void complete(Object result) {
        // After cancellation, completion does nothing, so listeners do not run and the promise
        // stays registered until shutdown clears the list.
        if (cancelled.get()) {
            return;
        }

        // Setting the result under the lock used by addListener means a listener is either added
        // before the result and notified in the loop, or it sees the result and runs at once,
        // never missed.
        synchronized (this) {
            this.result.set(result);
        }

        // Listeners run on the completing thread outside the lock; the copy-on-write list lets a
        // listener that runs at once and one added during iteration both avoid a
        // ConcurrentModificationException.
        for (Consumer consumer : listeners) {
            consumer.accept(result);
        }

        scheduler.unregister(this);
    }

    /**
     * Promise will be completed only if predicate returns true.
     *
     * @param predicate - to test operation result.
     * @return new promise completed, if predicate yields true.
     */
    public Promise filter(Predicate predicate) {
        Promise next = new Promise(scheduler, executor);
        addListener(new FilterConsumer(predicate, next));
        return next;
    }

    /**
     * Creates new promise that is completed with the result of this promise once the
     * promise returned by the function yields true.
     *
     * @param flatMapper operation to create new Promise.
     * @return new instance of promise.
     */
    public Promise flatMap(Function flatMapper) {
        Promise next = new Promise(scheduler, executor);
        addListener(new FlatMapConsumer(flatMapper, next));
        return next;
    }

    void addListener(Consumer consumer) {
        // Listeners added to a cancelled promise are dropped silently, so the downstream promises
        // never complete.
        if (cancelled.get()) {
            return;
        }

        synchronized (this) {
            Object result = this.result.get();
            // Already completed, so the consumer runs immediately on the caller's thread while
            // holding this promise's lock.
            if (result != null) {
                consumer.accept(result);
            } else {
                listeners.add(consumer);
            }
        }
    }

    void execute(Runnable action) {
        executor.submit(action);
    }

    /**
     * Applies transform operation to result of the current promise and completes
     * next promise.
     *
     * @param mapper operation to apply to top result.
     * @return new instance of a promise.
     */
    public Promise map(Function mapper) {
        // The mapper runs on the thread that completes this promise, not on this promise's
        // executor.
        Promise next = new Promise(scheduler, executor);
        addListener(new MapAndComplete(mapper, next));
        return next;
    }

    /**
     * Performs consumption operation of result of this promise at background thread.
     *
     * @param consumer operation to consume result of this promise.
     * @return new promise, completed with the same value.
     */
    public Promise thenAcceptOnBackground(final Consumer consumer) {
        Promise next = new Promise(scheduler, scheduler.backgroundExecutor);
        // The listener only posts the work; the consumer runs later on the background pool.
        addListener(value -> postAccept(next, consumer, value));
        return next;
    }

    /**
     * Composes one promise from current promise.
     *
     * @param mapper operation which will be provided with result from current promise and
     *               returns new promise.
     * @return new promise.
     */
    public Promise thenCompose(Function mapper) {
        Promise next = new Promise(scheduler, executor);
        addListener(new ComposeConsumer(mapper, next));
        return next;
    }

    /**
     * Method accepts result of current promise completion and passes it to
     * consumer on main thread.
     *
     * @param consumer - operation to perform on completion.
     * @return new instance of Promise that can be completed.
     */
    public Promise thenAcceptOnMain(Consumer consumer) {
        Promise next = new Promise(scheduler, scheduler.mainExecutor);
        // The consumer runs on the main looper, and next then completes there with the same value.
        addListener(value -> postAcceptValue(next, consumer, value));
        return next;
    }

    /**
     * Method performs runnable operation on completion of this promise.
     *
     * @param runnable - Runnable operation.
     * @return new instance of Promise that can be completed.
     */
    public Promise thenRunOnMain(Runnable runnable) {
        Promise next = new Promise(scheduler, scheduler.mainExecutor);
        addListener(value -> postRun(next, runnable, value));
        return next;
    }
}
