/*
 * Runs submitted runnables on a fixed pool of two threads and keeps each returned Future so
 * cancelAll can cancel them with interruption. Each pool thread is a HandlerThread whose pool
 * worker loop is posted to its own looper, so tasks run on a thread with a prepared, non-main
 * Looper.
 */
package ru.bellevio.android.iptv.common.util.async;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Executes execution code of {@link Promise} in new Promise chain in thread pool.
 */
class PoolTaskExecutor implements TaskExecutor {

    private ExecutorService executor;
    private List<Future<?>> futures;

    public PoolTaskExecutor() {
        // Core and maximum size are both 2 with an unbounded queue, so extra tasks wait instead of
        // adding threads; AbortPolicy rejects only once the executor is shut down.
        this.executor = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(),
                new NamedThreadFactory(),
                new ThreadPoolExecutor.AbortPolicy());
        // Copy-on-write lets cancelAll iterate while other threads keep submitting.
        this.futures = new CopyOnWriteArrayList<>();
    }

    @Override
    public void cancelAll() {
        for (Future<?> task: futures) {
            task.cancel(true);
        }
        // Finished futures stay listed until this clear.
        futures.clear();
    }

    @Override
    public void submit(Runnable action) {
        futures.add(executor.submit(action));
    }

    /**
     * Используется для установки правильного имени треда, а также для
     * запуска хендлера.
     */
    private static class NamedThreadFactory implements ThreadFactory {

        private final AtomicInteger counter;

        NamedThreadFactory() {
            // Starting at 1 names the threads CompletableFuture1, then CompletableFuture2.
            this.counter = new AtomicInteger(1);
        }

        @Override
        public Thread newThread(final Runnable runnable) {
            return new HandlerThread("CompletableFuture" + counter.getAndIncrement()) {
                @Override
                protected void onLooperPrepared() {
                    // Posted here so the worker loop runs inside Looper.loop after the looper
                    // exists.
                    new Handler(getLooper()).post(runnable);
                }
            };
        }
    }
}
