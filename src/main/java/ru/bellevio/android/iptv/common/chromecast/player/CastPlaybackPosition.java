/*
 * Keeps the last position and duration reported by a remote media client's progress listener and
 * exposes them as a PlaybackState. Both read -1 until the first update and again after reset.
 */
package ru.bellevio.android.iptv.common.chromecast.player;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import ru.bellevio.android.iptv.common.player.control.PlaybackState;
import ru.bellevio.android.iptv.common.player.control.PlaybackUtils;

public class CastPlaybackPosition implements PlaybackState, RemoteMediaClient.ProgressListener {

    private long position = -1;
    private long duration = -1;

    @Override
    public boolean isPrepared() {
        return PlaybackUtils.isLive(this);
    }

    @Override
    public void onProgressUpdated(long position, long duration) {
        this.position = position;
        this.duration = duration;
    }

    /**
     * Called by CastPlayer on open, on execute and on session teardown, so values from earlier
     * media aren't read.
     */
    void reset() {
        duration = -1;
        position = -1;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public long getPosition() {
        return position;
    }
}
