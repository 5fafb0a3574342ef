package ru.bellevio.android.iptv.common.chromecast.player;

import com.google.android.gms.common.api.i;
import com.google.android.gms.common.api.j;

/**
 * Runs the wrapped runnable on any result, whatever its status.
 */
public final class RunnableResultCallback implements j {
    public final Runnable runnable;

    public RunnableResultCallback(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final void a(i result) {
        Runnable callback = this.runnable;
        callback.run();
    }
}
