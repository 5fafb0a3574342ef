/*
 * Deprecated marker interface with no methods, implemented by PlayerHandler.
 */
package ru.bellevio.android.iptv.common.player.control;

@Deprecated
public interface PlayerMessenger {
}
