/*
 * Singleton consumer that takes a PlayerHost whose host is a VideoActivity and posts work to that
 * activity's UI thread. The work applies the hardware codec setting through ApplyTrackRunnable,
 * wrapped in ActivityRunnableGuard.
 */
package ru.bellevio.android.iptv.common.player.mediaplayer;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.ActivityRunnableGuard;
import ru.bellevio.android.iptv.common.player.ApplyTrackRunnable;
import ru.bellevio.android.iptv.common.player.PlayerHost;
import ru.bellevio.android.iptv.common.player.VideoActivity;
import ru.bellevio.android.iptv.common.player.playback.VideoSettings;

public final class HardwareDecoderConsumer implements Consumer {
    public static final HardwareDecoderConsumer INSTANCE = new HardwareDecoderConsumer();

    private HardwareDecoderConsumer() {
    }

    @Override
    public final void accept(Object obj) {
        PlayerHost playerHost = (PlayerHost) obj;
        VideoActivity videoActivity = (VideoActivity) playerHost.getHost();
        // runOnUiThread runs the work at once when already on the UI thread and queues it
        // otherwise, so accept can be called from any thread.
        videoActivity.runOnUiThread(new ActivityRunnableGuard(videoActivity,
                new ApplyTrackRunnable(videoActivity, VideoSettings.Codec.HARDWARE)));
    }
}
