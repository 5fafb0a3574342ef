/*
 * Single callback through which each player event reaches a subscriber.
 */
package ru.bellevio.android.iptv.common.player.state;

public interface PlayerListener {
    void onEvent(PlayerEvent playerEvent);
}
