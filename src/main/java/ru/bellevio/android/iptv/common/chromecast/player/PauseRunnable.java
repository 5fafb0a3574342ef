/*
 * Pauses the remote media of the player's connected cast session, and does nothing when no remote
 * client is attached at run time.
 */
package ru.bellevio.android.iptv.common.chromecast.player;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public final class PauseRunnable implements Runnable {
    public final CastPlayer player;

    public PauseRunnable(CastPlayer player) {
        this.player = player;
    }

    @Override
    public final void run() {
        RemoteMediaClient client = player.remoteMediaClient;
        if (client != null) {
            client.pause();
        }
    }
}
