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

    public ResultConsumer(PlaybackController.TvgUpdateListener tvgupdatelistener, PlaybackRequest item) {
        owner = tvgupdatelistener;
        this.item = item;
    }

    public final void accept(Object obj) {
        PlaybackRequest item = this.item;
        // The value must be a ChannelCurrentProgram or the cast throws.
        ChannelCurrentProgram channelcurrentprogram = (ChannelCurrentProgram) obj;
        // Delegates to the PlaybackController enclosing the listener.
        PlaybackController.getInstance().applyTvg(channelcurrentprogram, item);
    }
}
