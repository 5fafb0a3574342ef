/*
 * Reports progress for live playback against the wall clock from the shared clock callback. When
 * the EPG has a program for the current time, the bar spans that program and the labels show its
 * start and end. Otherwise the bar stays at zero, the left label shows the time elapsed since the
 * recorded pause time, and the right label shows the live caption.
 */
package ru.bellevio.android.iptv.common.player.progress;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import free.load.dimon.tv.R;

import epg.Program;

import java.util.Date;

import ru.bellevio.android.iptv.common.player.tvg.ChannelCurrentProgram;
import ru.bellevio.android.iptv.common.tvg.TvgCallback;

class LiveProgressUpdater extends BaseProgressUpdater
{
    LiveProgressUpdater(@NonNull ProgressContext state)
    {
        super(state);
    }

    @NonNull
    @Override
    public ProgressState getProgress()
    {
        TvgCallback clock = this.context.getClock();
        long now = clock.getCurrentTimeMillis();
        Program program = this.getCurrentProgram();
        if (program != null)
        {
            long duration = program.getDuration();
            int intDuration = (int) duration;
            // The program scales the current time into an offset within a bar of the program's
            // duration.
            int progressInt = program.getScaledOffset(now, intDuration);

            return new ProgressState(
                    true,
                    false,
                    progressInt,
                    intDuration,
                    timeFormat.format(new Date(program.getStartTime())),
                    timeFormat.format(new Date(program.getEndTime())),
                    "live progress updater " + program.getTitle() + " now:" + new Date(now) + " duration:" + intDuration
            );
        }
        else
        {
            // formatProgress shows 00:00 until a pause time is recorded, and the elapsed time
            // since it afterwards.
            String fullText = this.context.getFormatters().formatProgress(now, this.context.getPauseTime());
            return new ProgressState(
                    true,
                    false,
                    0,
                    1000,
                    fullText,
                    this.context.getContext().getResources().getString(R.string.time_live),
                    "live no tvg"
            );
        }
    }

    @Override
    public void updateView(long start, long newPos, ProgressView view)
    {
    }

    @Nullable
    @Override
    public Program getCurrentProgram()
    {
        long now = this.context.getClock().getCurrentTimeMillis();
        ChannelCurrentProgram program = this.context.getEpg();
        // The tracker is advanced to the current time; a missing EPG yields no program.
        return program != null ? program.updateTime(now).getCurrentProgram() : null;
    }

    @Override
    public boolean isActive()
    {
        // Needs the live flag, set by visual events, and no running seek.
        return this.context.isLive() && !this.context.isRunning();
    }
}
