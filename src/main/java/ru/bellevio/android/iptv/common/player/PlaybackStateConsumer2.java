/*
 * Consumer run with the player when a screen receiver fires. It prepares the service's player and
 * handles a pending stop or start unless Chromecast is connected. It then always refreshes the
 * current activity through ServiceRefreshConsumer.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.util.AppSettings;

public final class PlaybackStateConsumer2 implements Consumer {
    public final PlaybackService.ScreenReceiver playback;

    public PlaybackStateConsumer2(PlaybackService.ScreenReceiver screenReceiver) {
        playback = screenReceiver;
    }

    @Override
    public final void accept(Object obj) {
        BasePlayer basePlayer = (BasePlayer) obj;
        // onPrepare is called on the service's player field, while onStart below is called on the
        // player passed in.
        playback.service.player.onPrepare();
        if (!ChromecastService.getInstance(playback.service).isConnected()) {
            // A requested stop is handled once and its flag cleared. In audio-only PiP mode the
            // player is started and its saved start params are cleared. The notification is
            // updated in every case.
            if (playback.service.stopRequested.get()) {
                playback.service.stopRequested.set(false);
                if (AppSettings.getInstance(playback.service).getPipMode() == AppSettings.PipMode.AUDIO_ONLY) {
                    basePlayer.onStart();
                    playback.service.clearStartParams();
                }
                playback.service.notifier.requestUpdate();
            } else {
                playback.service.applyPendingStart();
            }
        }
        playback.service.consumeActivity(new ServiceRefreshConsumer(playback));
    }
}
