package app.epg.cache;

import androidx.core.util.Pair;

import app.epg.cache2.CacheState;
import app.future.FutureValue;

/**
 * A channel row that the writer thread is still inserting: its id is known once the insert has
 * run, and getRecordId waits for it (or rethrows the insert's failure).
 */
class PendingChannel extends CacheState {
    private final FutureValue future;

    PendingChannel(long recordId, FutureValue future) {
        super(recordId, 0L, 0, null);
        this.future = future;
    }

    @Override
    public long getRecordId() {
        Pair result;
        try {
            result = (Pair) future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        if (result.second != null) {
            throw new IllegalStateException((Exception) result.second);
        }
        return (Long) result.first;
    }
}
