package ru.bellevio.android.iptv.common;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.playback.PlaybackRequest;
import ru.bellevio.android.iptv.common.player.tvg.ChannelCurrentProgram;

/**
 * Passes a loaded current program back to the PlaybackController together with the request it was
 * loaded for.
 */
public final class ResultConsumer implements Consumer {

    public final PlaybackController.TvgUpdateListener owner;

    public final PlaybackRequest item;

    public ResultConsumer(PlaybackController.TvgUpdateListener owner, PlaybackRequest item) {
        this.owner = owner;
        this.item = item;
    }

    public final void accept(Object obj) {
        // Delegates to the PlaybackController enclosing the listener; the value must be a
        // ChannelCurrentProgram or the cast throws.
        PlaybackController.getInstance().applyTvg((ChannelCurrentProgram) obj, item);
    }
}
