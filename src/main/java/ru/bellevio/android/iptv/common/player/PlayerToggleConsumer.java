/*
 * Shared stateless consumer that toggles a BasePlayer: it pauses the player if it is playing and
 * otherwise starts it. The argument must be a BasePlayer.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

public final class PlayerToggleConsumer implements Consumer {
    public static final PlayerToggleConsumer INSTANCE = new PlayerToggleConsumer();

    private PlayerToggleConsumer() {
    }

    @Override
    public final void accept(Object obj) {
        BasePlayer player = (BasePlayer) obj;
        if (player.isPlaying()) {
            player.pause();
        } else {
            player.play();
        }
    }
}
