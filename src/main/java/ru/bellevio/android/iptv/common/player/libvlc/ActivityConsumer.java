/*
 * Applies a chosen codec from whatever thread calls accept. The argument is treated as a
 * PlayerHost whose host is a VideoActivity. An ApplyTrackRunnable for the stored codec is then
 * posted to that activity's UI thread, wrapped in an ActivityRunnableGuard.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.ActivityRunnableGuard;
import ru.bellevio.android.iptv.common.player.ApplyTrackRunnable;
import ru.bellevio.android.iptv.common.player.PlayerHost;
import ru.bellevio.android.iptv.common.player.VideoActivity;
import ru.bellevio.android.iptv.common.player.playback.VideoSettings;

public final class ActivityConsumer implements Consumer {
    public final VideoSettings.Codec codec;

    public ActivityConsumer(VideoSettings.Codec codec) {
        this.codec = codec;
    }

    @Override
    public final void accept(Object object) {
        VideoActivity activity = (VideoActivity) ((PlayerHost) object).getHost();
        ApplyTrackRunnable task = new ApplyTrackRunnable(activity, codec);
        activity.runOnUiThread(new ActivityRunnableGuard(activity, task));
    }
}
