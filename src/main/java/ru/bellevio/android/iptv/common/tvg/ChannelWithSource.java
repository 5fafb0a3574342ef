/*
 * Immutable holder pairing a channel item with the PlayCommand used to play it, as built by
 * ChannelLoader and read by ProgramLoaderBase.
 */
package ru.bellevio.android.iptv.common.tvg;

import app.loader.ChannelItem;
import ru.bellevio.android.iptv.common.player.playback.PlayCommand;

public class ChannelWithSource {
    private final ChannelItem channel;
    private final PlayCommand source;

    public ChannelWithSource(final ChannelItem channel, final PlayCommand source) {
        this.channel = channel;
        this.source = source;
    }

    public ChannelItem getChannel() {
        return channel;
    }

    public PlayCommand getSource() {
        return source;
    }
}
