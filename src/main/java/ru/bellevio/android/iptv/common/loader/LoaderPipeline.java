/*
 * Builds the chain from the writer end outward: the writer is wrapped by the delegate, the
 * delegate is fed by the dispatcher, and the dispatcher is fed by the batcher that getInput
 * exposes. A load ends either with finish followed by stopProducer, or with abort after a failure.
 */
package ru.bellevio.android.iptv.common.loader;

import android.content.Context;

import app.loader.BackgroundDispatcher;
import app.loader.ChannelBatcher;
import app.loader.ChannelSink;

/**
 * Connects the parser input with {@link PlaylistChannelsWriter}:
 * channels go through {@link ChannelBatcher} and then {@link BackgroundDispatcher}
 * before they reach the writer.
 */
public class LoaderPipeline {
    final PlaylistChannelsWriter loader;
    final BackgroundDispatcher asyncQueue;

    static final String LOG_TAG = LoaderPipeline.class.getSimpleName();
    private final ChannelBatcher buffer;

    public LoaderPipeline(Context context, Playlist playlist,
                          BackgroundDispatcher.Cancellable shouldContinue) {
        this.loader = new PlaylistChannelsWriter(context, playlist);
        LoaderCallbackDelegate callback = new LoaderCallbackDelegate(this,
                loader);
        // The Cancellable passed in lets the dispatcher stop when the owning load is cancelled.
        this.asyncQueue = new BackgroundDispatcher(callback, 1000, shouldContinue);
        this.buffer = new ChannelBatcher(asyncQueue, 1000);
    }

    public ChannelSink getInput() {
        return buffer;
    }

    public PlaylistLoader.LoadResult getResult() {
       return loader.getResult();
    }

    /**
     * Discards any queued batches instead of writing them, then releases the writer.
     */
    public void abort() {
        asyncQueue.clear();
        loader.release();
    }
    /**
     * Waits for the dispatcher to stop and then releases only the provider. This is the path taken
     * after successful parsing.
     */
    public void finish() throws InterruptedException {
        asyncQueue.stop();
        loader.releaseProvider();
    }

    /**
     * Rethrows an error captured on the dispatcher's thread, so that a failed write surfaces in
     * the producer's thread.
     */
    public void stopProducer() {
        asyncQueue.rethrowError();
    }
}
