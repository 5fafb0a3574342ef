/*
 * Chooses one of three outcomes: keep playing in the background, release the player and shut the
 * service down, or tell the service the player is hidden. The choice depends on background mode,
 * device type and the host's state, and nothing happens while a Chromecast session is connected.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.util.AppHelper;
import ru.bellevio.android.iptv.common.util.AppSettings;

public final class PlaybackStartConsumer3 implements Consumer {
    public final PlaybackService.ScreenReceiver owner;

    public final PlayerHost activity;

    public PlaybackStartConsumer3(final PlaybackService.ScreenReceiver owner, final PlayerHost activity) {
        super();

        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public final void accept(final Object o) {
        BasePlayer player = (BasePlayer) o;
        PlaybackService service = owner.service;
        if (!ChromecastService.getInstance(service).isConnected()) {
            AppSettings.BackgroundMode mode = AppSettings.getInstance(service).getBackgroundMode();
            // On TV devices playback continues only in audio-only mode or picture-in-picture
            boolean keepPlaying = AppHelper.isTelevision(service)
                    ? mode == AppSettings.BackgroundMode.AUDIO_ONLY || activity.isInPictureInPictureMode()
                    : mode != AppSettings.BackgroundMode.DISABLED;
            if (keepPlaying) {
                // stopRequested is set before the notifier update is requested, and that update
                // rebuilds the notification from the service's state.
                service.stopRequested.set(true);
                if (mode == AppSettings.BackgroundMode.AUDIO_ONLY) {
                    player.switchToAudioOnly();
                }
                service.notifier.requestUpdate();
            } else if (activity.isFinishing()) {
                player.release();
                service.shutdown();
            } else {
                service.onPlayerHidden();
            }
        }
    }
}
