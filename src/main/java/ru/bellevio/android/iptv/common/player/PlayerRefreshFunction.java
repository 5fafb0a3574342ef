/*
 * Applies a track change by passing the list's selected index and the requested ChannelRef index
 * to the player, and returns whatever applyTrackChange returns.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.arch.core.util.Function;

public final class PlayerRefreshFunction implements Function {
    public final BasePlayer player;

    public PlayerRefreshFunction(final BasePlayer player) {
        super();
        this.player = player;
    }

    @Override
    public final Object apply(final Object o) {
        BasePlayer.ChannelRef ref = (BasePlayer.ChannelRef) o;
        return player.applyTrackChange(ref.list.selectedIndex, ref.index);
    }

}
