/*
 * Consumer that passes the player on only while host is still the service's current activity, so
 * callbacks meant for a replaced screen are dropped.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

public final class PlaybackStateConsumer implements Consumer {
    public final PlayerHost host;
    public final Consumer consumer;
    public final PlaybackService.ScreenReceiver owner;

    public PlaybackStateConsumer(PlaybackService.ScreenReceiver owner, PlayerHost host, Consumer consumer) {
        this.owner = owner;
        this.host = host;
        this.consumer = consumer;
    }

    @Override
    public final void accept(Object obj) {
        BasePlayer player = (BasePlayer) obj;
        // Compared by reference with the activity the service holds at the moment of the call.
        if (host == owner.service.currentActivity) {
            consumer.accept(player);
        }
    }
}
