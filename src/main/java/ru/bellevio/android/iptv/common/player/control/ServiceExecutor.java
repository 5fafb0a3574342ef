/*
 * Wraps a Promise and schedules actions on the main thread after it: subscribe is handed its
 * result, while post just runs.
 */
package ru.bellevio.android.iptv.common.player.control;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.util.async.Promise;

public class ServiceExecutor {

    /**
     * Protected so ServiceSession can derive new promise chains from it.
     */
    protected final Promise stream;

    public ServiceExecutor(Promise stream, Promise source) {
        this.stream = stream;
    }

    public void subscribe(Consumer action) {
        stream.thenAcceptOnMain(action);
    }

    public void post(Runnable r) {
        stream.thenRunOnMain(r);
    }
}
