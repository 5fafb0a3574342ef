package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

public final class PlaybackStateConsumer implements Consumer {
    public final PlayerHost channel;
    public final Consumer consumer;
    public final PlaybackService.ScreenReceiver owner;

    public PlaybackStateConsumer(PlaybackService.ScreenReceiver owner, PlayerHost screenChannel, Consumer consumer) {
        this.owner = owner;
        this.channel = screenChannel;
        this.consumer = consumer;
    }

    @Override
    public final void accept(Object obj) {
        PlaybackService.ScreenReceiver owner = this.owner;
        PlayerHost channel = this.channel;
        Consumer consumer = this.consumer;
        BasePlayer player = (BasePlayer) obj;
        // Only the activity still current in the service receives the player; a replaced one is
        // skipped.
        if (channel == owner.service.currentActivity) {
            consumer.accept(player);
        }
    }
}
