/*
 * Builds the audio track menu from the VLC player: the names of the filtered audio tracks in
 * order, plus the list position of the track now playing.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import androidx.core.util.Supplier;

import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.MediaPlayer;

import ru.bellevio.android.iptv.common.player.BasePlayer;

public final class AudioTrackListSupplier implements Supplier<BasePlayer.ChannelList> {

    public final MediaPlayer player;

    public AudioTrackListSupplier(MediaPlayer player) {
        this.player = player;
    }

    @Override
    public BasePlayer.ChannelList get() {
        ArrayList<String> names = new ArrayList<>();
        int currentTrack = player.getAudioTrack();
        List<MediaPlayer.TrackDescription> tracks = AudioTrackFilter.getAudioTracks(player);
        // Stays -1 if no listed track id equals the player's current track id.
        int selected = -1;
        for (int i = 0; i < tracks.size(); i++) {
            MediaPlayer.TrackDescription description = tracks.get(i);
            names.add(description.name);
            // Matching is by track id, but the list position is recorded; ids 0, 3, 5 with current
            // track 3 give selected 1.
            if (description.id == currentTrack) {
                selected = i;
            }
        }
        return new BasePlayer.ChannelList(names, selected);
    }

}
