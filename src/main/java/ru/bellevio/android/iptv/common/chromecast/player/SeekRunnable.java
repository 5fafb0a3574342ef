/*
 * Seeks the connected receiver's media to the position given at creation, as passed from
 * CastPlayer.setPosition; without a remote client at run time, the seek is dropped.
 */
package ru.bellevio.android.iptv.common.chromecast.player;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public final class SeekRunnable implements Runnable {
    public final CastPlayer player;
    public final long position;

    public SeekRunnable(CastPlayer player, long position) {
        this.player = player;
        this.position = position;
    }

    @Override
    public final void run() {
        RemoteMediaClient remoteMediaClient = player.remoteMediaClient;
        if (remoteMediaClient != null) {
            remoteMediaClient.seek(position);
        }
    }
}
