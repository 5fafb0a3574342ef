/*
 * Read-only view of a player: whether it is prepared, plus its duration and current position.
 */
package ru.bellevio.android.iptv.common.player.control;

public interface PlaybackState {

    boolean isPrepared();

    long getDuration();

    long getPosition();
}
