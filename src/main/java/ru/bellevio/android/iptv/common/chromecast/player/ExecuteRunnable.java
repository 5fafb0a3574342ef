/*
 * Stops the current cast media, then sends a repeat-mode request and runs the callback when its
 * result arrives or after a one-minute wait. With no remote client, the callback runs at once.
 * CastPlayer.execute uses it after clearing the playback position.
 */
package ru.bellevio.android.iptv.common.chromecast.player;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.concurrent.TimeUnit;

public final class ExecuteRunnable implements Runnable {
    public final CastPlayer player;
    public final Runnable callback;

    public ExecuteRunnable(CastPlayer player, Runnable callback) {
        this.player = player;
        this.callback = callback;
    }

    @Override
    public final void run() {
        RemoteMediaClient remoteMediaClient = player.remoteMediaClient;
        if (remoteMediaClient != null) {
            remoteMediaClient.stop();
            remoteMediaClient.queueSetRepeatMode(0, null)
                    .setResultCallback(new RunnableResultCallback(callback), 1L, TimeUnit.MINUTES);
        } else {
            callback.run();
        }
    }
}
