/*
 * Reports progress for media driven only by the player's own position and duration in
 * milliseconds. There is no EPG involvement, so seek-bar progress and player position are the same
 * number.
 */
package ru.bellevio.android.iptv.common.player.progress;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epg.Program;

import ru.bellevio.android.iptv.common.player.MediaControllerView;
import ru.bellevio.android.iptv.common.player.control.PlaybackState;

class MovieProgressUpdater implements ProgressUpdater
{
    private final ProgressContext context;

    MovieProgressUpdater(@NonNull ProgressContext state)
    {
        this.context = state;
    }

    @NonNull
    @Override
    public ProgressState getProgress()
    {
        PlaybackState playerState = this.context.getPlaybackService().getPlayerControls();
        long duration = playerState.getDuration();
        long position = playerState.getPosition();

        // Clamped into the range 0 to duration; for example, position 7,000 with duration 5,000
        // shows 5,000, and position -300 shows 0.
        if (position > duration)
        {
            position = duration;
        }
        else if (position < 0)
        {
            position = 0;
        }

        TimeFormatter formatter = this.context.getFormatters();

        return new ProgressState(
                true,
                true,
                (int) position,
                (int) duration,
                formatter.formatDuration(position),
                formatter.formatDuration(duration),
                "movie"
        );
    }

    @Override
    public void updateView(long start, long newPos, ProgressView view)
    {
        // Signed offset from the seek start, formatted the same way as in the catchup updater.
        String time = this.context.getFormatters().formatTime(newPos - start, true);
        ((MediaControllerView)view).showSeekTime(time);
    }

    @Override
    public long toPlaybackPosition(int progress)
    {
        return progress;
    }

    @Nullable
    @Override
    public Program getCurrentProgram()
    {
        return null;
    }

    @Override
    public boolean isActive()
    {
        // Active when the paused flag, which the controller sets on Opening and Playing events, is
        // on and no seek is running.
        return this.context.isPaused() && !this.context.isRunning();
    }
}
