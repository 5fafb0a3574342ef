/*
 * Treats a playback state as live whenever its reported duration is zero or negative.
 */
package ru.bellevio.android.iptv.common.player.control;

public final class PlaybackUtils {

    public static boolean isLive(final PlaybackState player) {
        return player.getDuration() <= 0;
    }

}
