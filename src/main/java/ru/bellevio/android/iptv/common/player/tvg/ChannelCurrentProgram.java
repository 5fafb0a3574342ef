/*
 * Wraps a playback request with a preloaded current-program tracker and builds catch-up commands
 * from it. The catch-up options are taken from the request's command when the object is built and
 * can be replaced later with setStartingCatchupOptions. getArchiveCommand picks a program from the
 * tracker and passes its start time to createArchiveCommand. Observers, time updates and playback
 * checks are forwarded to the tracker.
 */
package ru.bellevio.android.iptv.common.player.tvg;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

import epg.Program;

import ru.bellevio.android.iptv.common.catchup.CatchupHelper;
import ru.bellevio.android.iptv.common.catchup.CatchupOptions;
import ru.bellevio.android.iptv.common.player.playback.PlayCommand;
import ru.bellevio.android.iptv.common.player.playback.PlaybackRequest;
import ru.bellevio.android.iptv.common.tvg.CurrentProgramPreloaded;

public class ChannelCurrentProgram {
    private final PlaybackRequest request;
    @NonNull
    private final CurrentProgramPreloaded currentProgram;
    /**
     * A null value means playback did not start with catch-up, and getArchiveCommand then returns
     * null.
     */
    private CatchupOptions startingCatchupOptions;

    public ChannelCurrentProgram(PlaybackRequest request, @NonNull CurrentProgramPreloaded currentProgram) {
        this.request = request;
        this.startingCatchupOptions = request.getCommand().getCatchupOptions();
        this.currentProgram = currentProgram;
    }

    /**
     * Returns the command without catch-up when positionTime is within 2 seconds of nowTime, e.g.
     * position 9_000 and now 10_000 gives null options, which means live playback.
     */
    public static PlayCommand createArchiveCommand(
            long positionTime,
            long nowTime,
            Program program,
            PlayCommand source,
            CatchupOptions catchupOptions) {

        // Only type, days, template and playlist URL are copied from catchupOptions; the now time,
        // position time and program come from the arguments.
        return source.withCatchupOptions(
                positionTime + 2000 >=
                        nowTime ? null
                        : new CatchupOptions(
                                catchupOptions.getCatchupType(),
                                catchupOptions.getCatchupDays(),
                                catchupOptions.getTemplate(),
                                catchupOptions.getPlaylistUrl(),
                                nowTime, positionTime, program));
    }

    @Nullable
    public PlayCommand getArchiveCommand() {
        if (startingCatchupOptions == null) {
            return null;
        }

        // The next program is chosen when the tracker's progress is above 500, otherwise the
        // current one.
        Program program = currentProgram.getProgress() > 500 ?
                currentProgram.getNextProgram() : currentProgram.getCurrentProgram();
        if (program == null) {
            return null;
        }

        // The program start is used as the position. If it is at or after now minus 2 seconds, for
        // example a next program that has not started yet, the result carries null options and
        // plays live.
        return createArchiveCommand(
                program.getStartTime(),
                System.currentTimeMillis(),
                program,
                request.getCommand(),
                startingCatchupOptions);
    }

    public PlaybackRequest getLiveRequest(boolean isAutoPlay) {
        // Builds the live request from the original request, not from the archive options.
        return CatchupHelper.createLiveSource(request, isAutoPlay);
    }

    @Deprecated
    @NonNull
    public CurrentProgramPreloaded getTracker() {
        return currentProgram;
    }

    public CatchupOptions getStartingCatchupOptions() {
        return startingCatchupOptions;
    }

    public boolean isPlaybackAllowed(Context context, long timestamp) {
        return currentProgram.isPlaybackAllowed(context, timestamp);
    }

    public void addObserver(Observer<Program> observer) {
        currentProgram.addObserver(observer);
    }

    public void removeObserver(Observer<Program> observer) {
        currentProgram.removeObserver(observer);
    }

    public void setStartingCatchupOptions(CatchupOptions startingCatchupOptions) {
        this.startingCatchupOptions = startingCatchupOptions;
    }

    /**
     * Updates the tracker's time and returns the same tracker instance, so callers can read it
     * right away.
     */
    @NonNull
    public CurrentProgramPreloaded updateTime(long time) {
        currentProgram.onTimeChanged(time);
        return currentProgram;
    }

    @Override
    public String toString() {
        return "ChannelCurrentProgram{" +
                "_playCommand=" + request +
                ", _currentProgram=" + currentProgram +
                ", _startingCatchupOptions=" + startingCatchupOptions +
                '}';
    }
}
