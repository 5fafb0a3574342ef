/*
 * Runnable that passes a codec choice, fixed at construction, to the activity's setDecoder when
 * run; PlaybackStartConsumer builds one and posts it to the UI thread.
 */
package ru.bellevio.android.iptv.common.player;

import ru.bellevio.android.iptv.common.player.playback.VideoSettings;

public final class ApplyTrackRunnable implements Runnable {

    public final VideoActivity activity;
    public final VideoSettings.Codec item;

    public ApplyTrackRunnable(VideoActivity activity, VideoSettings.Codec item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.setDecoder(item);
    }

}
