/*
 * Reports end_reached for EndReached only when the picture had been playing and the player
 * confirms the media ended, so ConnectionRecovery retries an unexpected stream end; other cases
 * return null.
 */
package ru.bellevio.android.iptv.common.player.state.feedback;

import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.state.PlayerEvent;

public class EndReachedMessage implements StatusMessageProvider {

    private final PlaybackService service;

    public EndReachedMessage(PlaybackService service) {
        this.service = service;
    }

    @Override
    public String getMessage(PlayerEvent playerEvent, RecoveryHost recoveryHost) {
        // Throws ClassCastException if the host is not a ConnectionRecovery.
        final ConnectionRecovery connectionRecovery = (ConnectionRecovery) recoveryHost;
        return  /* These cases will be processed by ConnectionRecovery*/
                playerEvent == PlayerEvent.EndReached
                && connectionRecovery.isPlaying()
                && service.getPlayer().hasEnded()
                ? "end_reached"
                : null;
    }
}
