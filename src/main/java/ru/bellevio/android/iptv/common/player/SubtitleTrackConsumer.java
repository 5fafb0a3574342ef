/*
 * Applies the user's subtitle choice: it turns the picked entry into a track number, writes that
 * number into the current command's video settings, and saves it asynchronously in the
 * subtitles_track column under the command's database URL.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.playback.PlayCommand;
import ru.bellevio.android.iptv.common.player.playback.PlaybackRequest;
import ru.bellevio.android.iptv.common.player.playback.VideoSettings;
import ru.bellevio.android.iptv.common.provider.ChannelStore;

public final class SubtitleTrackConsumer implements Consumer<BasePlayer.ChannelRef> {

    public final BasePlayer controller;
    public final PlaybackRequest playerSession;

    public SubtitleTrackConsumer(BasePlayer controller, PlaybackRequest playerSession) {
        this.controller = controller;
        this.playerSession = playerSession;
    }

    @Override
    public void accept(@NonNull BasePlayer.ChannelRef channel) {
        // An entry named exactly "Disable" maps to -1, meaning no subtitles; any other entry uses
        // its list index, so index 2 gives track 2.
        final int track = "Disable".equals(channel.getName())
                ? -1
                : channel.index;

        final PlayCommand command = playerSession.getCommand();
        VideoSettings videoOptions = command.getVideoOptions();
        videoOptions.setSubtitlesTrack(track);

        ChannelStore store = new ChannelStore(controller.context);
        store.saveIntColumnAsync(command.getDbUrl(), "subtitles_track", track);
    }
}
