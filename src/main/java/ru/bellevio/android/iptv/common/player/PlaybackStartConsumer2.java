/*
 * Receives whether playback may start, and either runs the Chromecast start listener or reports
 * failure through that listener's service events.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.state.PlayerEvent;

public final class PlaybackStartConsumer2 implements Consumer<Boolean> {

    public final PlaybackService.ChromecastStartListener target;

    public PlaybackStartConsumer2(PlaybackService.ChromecastStartListener target) {
        this.target = target;
    }

    @Override
    public void accept(@NonNull Boolean canPlay) {
        if (canPlay.booleanValue()) target.run();
        else {
            // Error is dispatched before Stopped, so listeners see the failure before the stop.
            target.service.events.dispatch(PlayerEvent.Error);
            target.service.events.dispatch(PlayerEvent.Stopped);
        }

    }
}
