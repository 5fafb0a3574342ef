/*
 * Returns a message key for a player event, or null when none applies.
 */
package ru.bellevio.android.iptv.common.player.state.feedback;

import ru.bellevio.android.iptv.common.player.state.PlayerEvent;

@FunctionalInterface
public interface StatusMessageProvider {

    String getMessage(PlayerEvent playerEvent, RecoveryHost recoveryHost);
}
