/*
 * Pauses the given player only when all four conditions hold: no Chromecast session, background
 * mode DISABLED, the host not in picture-in-picture, and the service's pauseSuppressed flag clear.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.util.AppSettings;

public final class AutoPauseConsumer implements Consumer {
    public final PlaybackService.ScreenReceiver owner;

    public final PlayerHost activity;

    public AutoPauseConsumer(final PlaybackService.ScreenReceiver owner, final PlayerHost activity) {
        super();
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public final void accept(final Object o) {
        BasePlayer player = (BasePlayer) o;
        PlaybackService service = owner.service;
        // If any one condition fails, playback is left alone; for example, background mode
        // AUDIO_ONLY keeps playing even without a cast session.
        if (!ChromecastService.getInstance(service).isConnected()
                && AppSettings.getInstance(service).getBackgroundMode() == AppSettings.BackgroundMode.DISABLED
                && !activity.isInPictureInPictureMode()
                && !service.pauseSuppressed) {
            player.pause();
        }
    }

}
