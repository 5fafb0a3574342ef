/*
 * Maps a chosen list entry to the player's audio track object, passing -1 as the first argument
 * and the entry's index as the second.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.annotation.NonNull;
import androidx.arch.core.util.Function;

public final class TrackSelectionMapper implements Function<BasePlayer.ChannelRef, Object> {

    public final BasePlayer controller;

    public TrackSelectionMapper(BasePlayer controller) {
        this.controller = controller;
    }

    @Override
    public Object apply(@NonNull BasePlayer.ChannelRef input) {
        return controller.createAudioTrack(-1, input.index);
    }

}
