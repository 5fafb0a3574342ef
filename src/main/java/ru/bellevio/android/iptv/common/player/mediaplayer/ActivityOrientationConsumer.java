/*
 * Holds an orientation value. When given a PlayerHost, it casts that host's host to VideoActivity
 * and applies the orientation to it, so other argument types fail the cast.
 */
package ru.bellevio.android.iptv.common.player.mediaplayer;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.PlayerHost;
import ru.bellevio.android.iptv.common.player.VideoActivity;

public final class ActivityOrientationConsumer implements Consumer {
    public final int orientation;

    public ActivityOrientationConsumer(int orientation) {
        this.orientation = orientation;
    }

    @Override
    public final void accept(Object obj) {
        ((VideoActivity) ((PlayerHost) obj).getHost()).applyOrientation(orientation);
    }
}
