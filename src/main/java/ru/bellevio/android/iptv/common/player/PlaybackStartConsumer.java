/*
 * Consumer that takes a PlayerHost, treats its host as a VideoActivity, and posts an
 * ApplyTrackRunnable with the stored codec to that activity's UI thread inside an
 * ActivityRunnableGuard.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.playback.VideoSettings;

public final class PlaybackStartConsumer implements Consumer {

    public final VideoSettings.Codec action;

    public PlaybackStartConsumer(VideoSettings.Codec action) {
        this.action = action;
    }

    @Override
    public final void accept(Object obj) {
        PlayerHost host = (PlayerHost) obj;
        // The host must be a VideoActivity, or the cast throws ClassCastException.
        VideoActivity activity = (VideoActivity) host.getHost();
        ApplyTrackRunnable task = new ApplyTrackRunnable(activity, action);
        activity.runOnUiThread(new ActivityRunnableGuard(activity, task));
    }
}
