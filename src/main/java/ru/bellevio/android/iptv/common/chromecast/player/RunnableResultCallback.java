/*
 * Adapts a Runnable to a ResultCallback that runs it on any result, whether the request succeeded
 * or failed.
 */
package ru.bellevio.android.iptv.common.chromecast.player;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

public final class RunnableResultCallback implements ResultCallback<Result> {
    public final Runnable runnable;

    public RunnableResultCallback(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final void onResult(Result result) {
        runnable.run();
    }
}
