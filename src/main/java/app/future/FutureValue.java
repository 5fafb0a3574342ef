/*
 * Single-value Future completed by setValue and reopened by restart for a later value. A one-slot
 * queue hands each new value to a blocked get, while the value field serves reads once the state
 * is done; cancel is not supported.
 */
package app.future;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

public class FutureValue implements Future {

    private enum State {
        IN_PROGRESS,
        COMPLETE,
        CANCELLED
    }

    /**
     * Holds at most the newest undelivered value; a take removes it, after which get falls back to
     * the value field.
     */
    private final BlockingQueue queue = new ArrayBlockingQueue<>(1);
    private volatile Object value;
    private AtomicReference state = new AtomicReference<>(State.IN_PROGRESS);

    public FutureValue() {}

    public FutureValue(Object value) {
        this.value = value;
        state.set(State.COMPLETE);
    }

    public boolean setValue(Object newValue) {
        // Compares by reference, so an equal but distinct object is still published; passing the
        // same object returns false without touching the state.
        if (value == newValue) return false;
        value = newValue;

        try {
            queue.clear();
            queue.put(new ResultHolder(newValue));
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
        state.set(State.COMPLETE);
        return true;
    }

    public Object getValue() {
        // Returns null while in progress, including after restart when an older value is still
        // stored.
        return isDone() ? value : null;
    }

    public void restart() {
        state.set(State.IN_PROGRESS);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object get() throws InterruptedException {
        // When nothing is queued and the state is done, the stored value is returned; otherwise
        // take blocks until setValue puts one.
        if (queue.isEmpty() && isDone())
            return value;
        else {
            ResultHolder holder = (ResultHolder) queue.take();
            return holder.value;
        }
    }

    @Override
    public Object get(long timeout, TimeUnit unit)
            throws InterruptedException, TimeoutException {
        if (!queue.isEmpty()) {
            ResultHolder holder = (ResultHolder) queue.take();
            return holder.value;
        } else if (isDone()) {
            return value;
        } else {
            // Waits at most the given time for setValue; null from poll means no value arrived in
            // time.
            ResultHolder holder = (ResultHolder) queue.poll(timeout, unit);
            if (holder == null) {
                throw new TimeoutException();
            } else {
                return holder.value;
            }
        }
    }

    @Override
    public boolean isCancelled() {
        return state.get() == State.CANCELLED;
    }

    @Override
    public boolean isDone() {
        // True for both COMPLETE and CANCELLED.
        return state.get() != State.IN_PROGRESS;
    }

    private static class ResultHolder {
        Object value;

        ResultHolder(Object newValue) {
            value = newValue;
        }
    }
}
