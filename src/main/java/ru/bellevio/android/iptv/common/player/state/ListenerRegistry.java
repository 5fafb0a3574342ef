/*
 * Lets listeners subscribe to and unsubscribe from player event notifications.
 */
package ru.bellevio.android.iptv.common.player.state;

public interface ListenerRegistry {
    void addListener(PlayerListener playerListener);
    void removeListener(PlayerListener playerListener);
}
