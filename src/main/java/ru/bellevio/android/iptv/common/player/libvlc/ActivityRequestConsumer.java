/*
 * Shows a stored volume percentage on the host's screen; the host object must be a VideoActivity,
 * because it is cast without a check and any other type throws ClassCastException.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.PlayerHost;
import ru.bellevio.android.iptv.common.player.VideoActivity;

public final class ActivityRequestConsumer implements Consumer<PlayerHost> {

    public final int volumePercent;

    public ActivityRequestConsumer(int volumePercent) {
        this.volumePercent = volumePercent;
    }

    @Override
    public void accept(@NonNull PlayerHost host) {
        ((VideoActivity) host.getHost()).showVolume(volumePercent);
    }

}
