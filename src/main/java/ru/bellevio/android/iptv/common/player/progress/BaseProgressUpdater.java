/*
 * Base for the updaters that read the EPG. It keeps the shared progress context and a locale time
 * format built from the attached Android context. It also maps seek-bar progress back to a player
 * position.
 */
package ru.bellevio.android.iptv.common.player.progress;

import androidx.annotation.NonNull;

import java.text.DateFormat;

import epg.Program;

import ru.bellevio.android.iptv.common.player.tvg.ChannelCurrentProgram;

abstract class BaseProgressUpdater implements ProgressUpdater
{
    protected final ProgressContext context;
    protected final DateFormat timeFormat;

    BaseProgressUpdater(@NonNull ProgressContext state)
    {
        this.context = state;
        // getContext() must already return the attached context, which is set by attach before any
        // updater of this kind can be selected.
        this.timeFormat = android.text.format.DateFormat.getTimeFormat(this.context.getContext());
    }

    @Override
    public long toPlaybackPosition(int progress)
    {
        Program program = this.getCurrentProgram();
        ChannelCurrentProgram epg = this.context.getEpg();
        // Progress counts from the program start, while the player counts from the catchup start.
        // For example, progress 60,000 with program start 1,000,000 and catchup position 940,000
        // gives 120,000. Without a program or catchup options, progress passes through unchanged.
        if (program != null && epg.getStartingCatchupOptions() != null)
        {
            return progress + program.getStartTime() - epg.getStartingCatchupOptions().getPositionTime();
        }
        return progress;
    }
}
