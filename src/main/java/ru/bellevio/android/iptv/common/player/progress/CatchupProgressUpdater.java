/*
 * Reports progress for catchup playback, where the player position is an offset from the catchup
 * options' position time. Adding the two gives an absolute time. That time drives the EPG tracker,
 * which finds the program being watched, and it sets the bar value relative to that program's
 * start. When no program matches, live playback falls back to the live updater and anything else
 * shows the empty state.
 */
package ru.bellevio.android.iptv.common.player.progress;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import free.load.dimon.tv.R;

import epg.Program;

import java.util.Date;

import ru.bellevio.android.iptv.common.catchup.CatchupOptions;
import ru.bellevio.android.iptv.common.player.MediaControllerView;
import ru.bellevio.android.iptv.common.player.tvg.ChannelCurrentProgram;
import ru.bellevio.android.iptv.common.tvg.ChannelProgramTracker;

public class CatchupProgressUpdater extends BaseProgressUpdater
{
    public CatchupProgressUpdater(@NonNull ProgressContext state)
    {
        super(state);
    }

    @NonNull
    @Override
    public ProgressState getProgress()
    {
        Program program = this.getCurrentProgram();
        if (program == null)
        {
            if (this.context.isLive()) {
                // A fresh live updater is built on the same context just to compute this one
                // state.
                return new LiveProgressUpdater(this.context).getProgress();
            } else {
                return EMPTY;
            }
        }
        long playbackPosition = this.context.getPlaybackService().getPlayerControls().getPosition();
        // Negative positions count as zero, so the absolute time never falls before the catchup
        // position time.
        if (playbackPosition < 0) playbackPosition = 0;

        ChannelCurrentProgram epg = this.context.getEpg();
        @SuppressWarnings("DataFlowIssue")
        CatchupOptions opts = epg.getStartingCatchupOptions();

        long progress = playbackPosition + opts.getPositionTime();
        // The bar length is the program span minus one second; a 10:00 to 11:00 program gives
        // 3,600,000 - 1,000 = 3,599,000 ms.
        int duration = (int) (program.getEndTime() - 1000 - program.getStartTime());

        // Capped at the bar length, so a position past the program end fills the bar.
        int progressInt  = Math.min((int) (progress - program.getStartTime()), duration);
        // Advances the EPG tracker to the absolute time; the tracker's progress is used only in
        // the debug text below.
        ChannelProgramTracker tracker = epg.updateTime(progress);

        String text;
        // The debug text reports the program and time while a seek is running, and the catchup
        // start, position and tracker progress otherwise.
        if (context.isRunning()) {
            text = "tvg seek program=" + program.getTitle()
                    + " now=" + new Date(progress);
        } else {
            text = "tvg !seek, tvg.start=" + new Date(opts.getProgram().getStartTime())
                    + " tvg.pos=" + new Date(opts.getPositionTime())
                    + " tvg.progress=" + tracker.getProgress();
        }

        Context ctx = context.getContext();
        // A program whose title equals the placeholder string resource is marked "fake" in the
        // debug text.
        if (hasNoTitle(ctx, program)) {
            text = "fake " + text;
        }

        return new ProgressState(
                true,
                this.getCurrentProgram() != null,
                progressInt,
                duration,
                timeFormat.format(new Date(program.getStartTime())),
                timeFormat.format(new Date(program.getEndTime())),
                "catchup progress updater: playbackPos=" + playbackPosition
                        + "-> progress=" + progressInt + ": " + text
        );
    }

    public static boolean hasNoTitle(Context context, Program program)
    {
        // Compares against the localized placeholder title, so the result follows the device
        // language of the given context.
        return context.getString(R.string.program_no_title).equals(program.getTitle());
    }

    @Override
    public void updateView(long start, long newPos, ProgressView view)
    {
        // Shows the signed offset from the seek start; for example, 90,000 ms ahead reads +01:30.
        String time = this.context.getFormatters().formatTime(newPos - start, true);
        ((MediaControllerView)view).showSeekTime(time);
    }

    @Nullable
    @Override
    public Program getCurrentProgram()
    {
        long playbackPosition = this.context.getPlaybackService().getPlayerControls().getPosition();
        if (playbackPosition < 0) playbackPosition = 0;

        ChannelCurrentProgram program = this.context.getEpg();

        // Uses the same absolute-time sum as getProgress, so both pick the same program for a
        // given player position.
        long currentPosition = playbackPosition + program.getStartingCatchupOptions().getPositionTime();
        ChannelProgramTracker tracker = program.updateTime(currentPosition);
        return tracker.getCurrentProgram();
    }

    @Override
    public boolean isActive()
    {
        // Updates only while no seek is running.
        return !this.context.isRunning();
    }
}
