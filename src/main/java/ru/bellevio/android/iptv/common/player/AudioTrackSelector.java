/*
 * Mapping step that applies a chosen audio track: it writes the index into the current command's
 * video options, saves it for the channel, and returns the same ChannelRef so a chain can
 * continue.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.arch.core.util.Function;

import ru.bellevio.android.iptv.common.player.playback.PlayCommand;
import ru.bellevio.android.iptv.common.player.playback.PlaybackRequest;
import ru.bellevio.android.iptv.common.provider.ChannelStore;

public final class AudioTrackSelector implements Function {
    public final BasePlayer player;

    public final PlaybackRequest source;

    public AudioTrackSelector(final BasePlayer player, final PlaybackRequest source) {
        super();

        this.player = player;
        this.source = source;
    }

    @Override
    public final Object apply(final Object o) {
        BasePlayer.ChannelRef ref = (BasePlayer.ChannelRef) o;
        int index = ref.index;
        PlayCommand command = source.getCommand();
        command.getVideoOptions().setAudioTrack(index);

        // The save is asynchronous and keyed by the command's DB URL in the audio_track column, so
        // the in-memory setting takes effect before it is stored.
        new ChannelStore(player.context).saveIntColumnAsync(command.getDbUrl(), "audio_track", index);
        return ref;
    }

}
