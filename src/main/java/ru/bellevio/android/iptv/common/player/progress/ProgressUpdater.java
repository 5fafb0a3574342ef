/*
 * Contract for one playback mode's progress logic, which the controller uses to draw the bar and
 * to convert seek progress into a player position.
 */
package ru.bellevio.android.iptv.common.player.progress;

import androidx.annotation.NonNull;

import epg.Program;

public interface ProgressUpdater
{
    /**
     * State with both flags off, zero progress on a bar of 1000 and blank labels.
     */
    ProgressState EMPTY = new ProgressState(false, false, 0, 1000, "", "", "empty");

    @NonNull ProgressState getProgress();

    void updateView(long start, long newPos, ProgressView view);

    long toPlaybackPosition(int progress);

    @Deprecated
    Program getCurrentProgram();

    boolean isActive();
}
