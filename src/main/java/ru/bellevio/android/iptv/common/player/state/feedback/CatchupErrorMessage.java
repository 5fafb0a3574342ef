/*
 * Supplies the catchup_error message key for an Error event while catchup is allowed for the
 * service; every other case returns null, meaning no message and so no recovery attempt.
 */
package ru.bellevio.android.iptv.common.player.state.feedback;

import ru.bellevio.android.iptv.common.catchup.CatchupHelper;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.state.PlayerEvent;

public class CatchupErrorMessage implements StatusMessageProvider {

    private final PlaybackService service;

    public CatchupErrorMessage(PlaybackService service) {
        this.service = service;
    }

    @Override
    public String getMessage(PlayerEvent playerEvent, RecoveryHost recoveryHost) {

        return playerEvent == PlayerEvent.Error && CatchupHelper.isCatchupAllowed(service)
                ? "catchup_error"
                : null;
    }
}
