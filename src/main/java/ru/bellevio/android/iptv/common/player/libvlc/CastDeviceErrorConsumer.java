/*
 * Shared stateless result handler for a device connection check: a false result logs an analytics
 * error event, and true does nothing.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.analytics.EventTracker;

public final class CastDeviceErrorConsumer implements Consumer<Boolean> {

    public static final CastDeviceErrorConsumer INSTANCE = new CastDeviceErrorConsumer();

    private CastDeviceErrorConsumer() {
    }

    @Override
    public void accept(Boolean connected) {
        if (!connected) {
            EventTracker.getInstance().trackEvent("error_vlc_cc_device");
        }
    }

}
