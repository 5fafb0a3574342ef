package app.loader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;


// Hands playlists and channel batches over to a listener on a background thread.
public class BackgroundDispatcher implements ChannelBatcher.ResultListener, Runnable {

    /**
     * Listener calls for channels and playlists are made on mWorker; onStart runs on the caller's
     * thread.
     */
    private final ChannelBatcher.ResultListener mListener;
    private final Cancellable mCancellable;
    private final BlockingDeque mQueue;
    /**
     * Compared by identity, so an empty channel list sent by a producer is never taken as the end.
     */
    private static final List END_MARKER = new ArrayList();
    private final Thread mWorker;
    private Exception mError;

    public BackgroundDispatcher(
            ChannelBatcher.ResultListener listener,
            int batchCount,
            Cancellable cancellable) {

        mWorker = new Thread(this);
        mListener = listener;
        mCancellable = cancellable;

        // Capacity batchCount bounds memory; a producer waits while the queue is full.
        mQueue = new LinkedBlockingDeque(batchCount);
        mWorker.start();
    }

    @Override
    public void onPlaylist(Grouped playlist) {
        put(playlist);
    }

    @Override
    public void onStart() {
        mListener.onStart();
    }

    @Override
    public void onChannels(
            List channels) {
        put(channels);
    }

    /** Waits for room, so no item is dropped; an interrupted wait keeps the interrupt. */
    private void put(Object item) {
        try {
            mQueue.put(item);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public int size() {
        return mQueue.size();
    }

    /**
     * Discards pending items and queues END_MARKER so the worker stops after the current item.
     */
    public void clear() {
        mQueue.clear();
        mQueue.offer(END_MARKER);
    }

    /**
     * Blocks until the worker has handled everything queued before END_MARKER, which waits for
     * room in a full queue.
     */
    public void stop() throws InterruptedException {
        mQueue.put(END_MARKER);
        mWorker.join();
    }

    /**
     * Call after stop() so the worker has finished and mError is final.
     */
    public void rethrowError() {
        if (mError != null) {
            throw sneakyThrow(mError);
        }
    }

    @Override
    public void run() {
        do {
            try {

                final Object item = mQueue.take();
                if (item == END_MARKER) break;

                if (item instanceof Grouped) {
                    mListener.onPlaylist((Grouped) item);
                } else {
                    mListener.onChannels((List) item);
                }

            } catch (final InterruptedException e) {
                // Restores the interrupt flag, then records the error and cancels the load the
                // same way as any other failure.
                Thread.currentThread().interrupt();
                mError = e;
                mCancellable.cancelLoad();
                break;
            } catch (final Exception e) {
                // The first failure is kept for rethrowError() and stops the load
                mError = e;
                mCancellable.cancelLoad();
                break;
            }

        } while (true);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public interface Cancellable {
        void cancelLoad();
    }
}
