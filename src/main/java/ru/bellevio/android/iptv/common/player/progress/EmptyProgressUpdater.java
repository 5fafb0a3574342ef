/*
 * Fallback updater used when there is no service, no channel or no matching mode: it always shows
 * the empty state and maps every progress to position 0.
 */
package ru.bellevio.android.iptv.common.player.progress;

import androidx.annotation.NonNull;

import epg.Program;

class EmptyProgressUpdater implements ProgressUpdater
{
    @Override
    public @NonNull ProgressState getProgress()
    {
        return EMPTY;
    }

    @Override
    public void updateView(long start, long newPos, ProgressView view)
    {
    }

    @Override
    public long toPlaybackPosition(int progress)
    {
        return 0;
    }

    @Override
    public Program getCurrentProgram()
    {
        return null;
    }

    @Override
    public boolean isActive()
    {
        // Always active, so refreshes keep drawing the empty state.
        return true;
    }
}
