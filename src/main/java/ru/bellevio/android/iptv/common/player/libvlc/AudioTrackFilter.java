/*
 * Returns the player's audio track descriptions without any entry named "Disable", matched
 * ignoring case, so callers see only selectable tracks.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.MediaPlayer;

final class AudioTrackFilter {

    @NonNull
    static List getAudioTracks(MediaPlayer mediaPlayer) {

        MediaPlayer.TrackDescription[] descriptions = mediaPlayer.getAudioTracks();

        List tracks = new ArrayList();
        // A null track array from the player yields an empty list, never null.
        if (descriptions != null) {
            for (MediaPlayer.TrackDescription description : descriptions) {
                if (!"Disable".equalsIgnoreCase(description.name)) {
                    tracks.add(description);
                }
            }
        }

        return tracks;
    }
}
