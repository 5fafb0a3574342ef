/*
 * Resumes playback on the player's connected cast receiver; it reads the client when run, so a
 * session lost in between makes it a no-op.
 */
package ru.bellevio.android.iptv.common.chromecast.player;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public final class PlayRunnable implements Runnable {
    public final CastPlayer player;

    public PlayRunnable(CastPlayer player) {
        this.player = player;
    }

    @Override
    public final void run() {
        RemoteMediaClient client = player.remoteMediaClient;
        if (client != null) {
            client.play();
        }
    }
}
