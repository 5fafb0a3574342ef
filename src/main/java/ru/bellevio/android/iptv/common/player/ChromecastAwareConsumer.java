/*
 * Resumes the given player if it is suspended, but only while no Chromecast session is connected;
 * a connected session leaves the player untouched.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.chromecast.ChromecastService;

public final class ChromecastAwareConsumer implements Consumer {
    public final PlaybackService.ScreenReceiver owner;

    public ChromecastAwareConsumer(final PlaybackService.ScreenReceiver owner) {
        super();

        this.owner = owner;
    }

    @Override
    public final void accept(final Object o) {
        BasePlayer player = (BasePlayer) o;
        if (!ChromecastService.getInstance(owner.service).isConnected() && player.isSuspended()) {
            player.resume();
        }
    }

}
