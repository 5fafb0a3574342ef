/*
 * Groups channels into lists of BATCH_SIZE and passes each full list to a ResultListener. The
 * first add() calls onStart() before any batch is sent. finish() sends the last partial batch and
 * then the playlist, so the listener sees the playlist after the channels.
 */
package app.loader;

import java.util.ArrayList;
import java.util.List;

// Collects channels into batches of BATCH_SIZE before handing them to the listener.
public class ChannelBatcher implements ChannelSink {

    private static final int BATCH_SIZE = 1000;
    private final ResultListener listener;
    private List batch;

    public ChannelBatcher(ResultListener listener, int startPosition) {
        this.listener = listener;
    }

    public final void add(
            ChannelItem item) {
        if (batch == null) {
            batch = new ArrayList(BATCH_SIZE);
            listener.onStart();
        }
        batch.add(item);

        // With 2500 adds, two full batches are sent here and 500 channels are left for finish().
        if (batch.size() == BATCH_SIZE) {
            listener.onChannels(batch);
            // A new list is made instead of clearing the old one, because the listener may still
            // hold the sent list.
            batch = new ArrayList(BATCH_SIZE);
        }
    }

    public final void finish(
            Grouped playlist) {
        // batch is null when add() was never called.
        if (batch != null && !batch.isEmpty()) {
            listener.onChannels(batch);
        }
        // Runs even when nothing was added, and in that case onStart() is never called.
        listener.onPlaylist(playlist);
    }

    public interface ResultListener {

        void onStart();

        void onChannels(List channels);

        void onPlaylist(Grouped playlist);
    }
}
