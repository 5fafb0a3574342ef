package ru.bellevio.android.iptv.common.chromecast.player;

import com.google.android.gms.cast.framework.media.d_2;

/**
 * Position is in milliseconds, as passed from CastPlayer.setPosition.
 */
public final class SeekRunnable implements Runnable {
    public final CastPlayer player;
    public final long position;

    public SeekRunnable(CastPlayer player, long position) {
        this.player = player;
        this.position = position;
    }

    @Override
    public final void run() {
        CastPlayer player = this.player;
        long position = this.position;
        // Does nothing when no remote client is attached.
        d_2 remoteMediaClient = player.remoteMediaClient;
        if (remoteMediaClient != null) {
            remoteMediaClient.E(position);
        }
    }
}
