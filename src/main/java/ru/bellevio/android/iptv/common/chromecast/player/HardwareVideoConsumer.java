/*
 * Singleton consumer that takes a PlayerHost whose host is a VideoActivity and posts an
 * ApplyTrackRunnable for hardware decoding to that activity's UI thread, wrapped in an
 * ActivityRunnableGuard. CastPlayer passes it to runOnService after it starts casting.
 */
package ru.bellevio.android.iptv.common.chromecast.player;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.ActivityRunnableGuard;
import ru.bellevio.android.iptv.common.player.ApplyTrackRunnable;
import ru.bellevio.android.iptv.common.player.PlayerHost;
import ru.bellevio.android.iptv.common.player.VideoActivity;
import ru.bellevio.android.iptv.common.player.playback.VideoSettings;

public final class HardwareVideoConsumer implements Consumer {
    public static final HardwareVideoConsumer INSTANCE = new HardwareVideoConsumer();

    private HardwareVideoConsumer() {
    }

    // Applies hardware decoding on the video activity's UI thread
    @Override
    public final void accept(Object host) {
        // The casts assume this shape; any other host or fragment host throws ClassCastException.
        PlayerHost playerHost = (PlayerHost) host;
        PlayerHost.FragmentHost hostView = playerHost.getHost();
        VideoActivity activity = (VideoActivity) hostView;
        ApplyTrackRunnable applyTrack = new ApplyTrackRunnable(activity, VideoSettings.Codec.HARDWARE);
        activity.runOnUiThread(new ActivityRunnableGuard(activity, applyTrack));
    }
}
