package ru.bellevio.android.iptv.common.player.libvlc;

import ru.bellevio.android.iptv.common.player.control.PlaybackState;
import ru.bellevio.android.iptv.common.player.control.PlaybackUtils;

/**
 * Field roles cross over: durationMs holds the latest player time and timeMs holds the length or
 * last duration.
 */
public class PlaybackTimeTracker implements PlaybackState {

    private int skipCount;
    private long durationMs = -1;
    private long timeMs = -1;
    private long startOffsetMs = -1;
    private long lastUpdateMs = -1;

    @Override
    public boolean isPrepared() {
        return PlaybackUtils.isLive(this);
    }

    void updateDuration() {
        if (getDuration() > 0) {
            durationMs = getDuration();
        } else {
            timeMs = -1;
            durationMs = -1;
        }

        startOffsetMs = -1;
        lastUpdateMs = -1;
    }

    public void reset() {
        timeMs = durationMs = lastUpdateMs = startOffsetMs = -1;
        skipCount = 5;
    }

    boolean isEnded() {
        // True when a duration is known and the position has not passed it.
        return getDuration() > 0 && timeMs <= durationMs;
    }

    void setTime(long lengthChanged) {
        timeMs = lengthChanged;
    }

    public void resetSkipCount() {
        skipCount = 5;
    }

    void updateTime(long timeMillis) {

        // Zero times count toward the first five updates; after that they are dropped.
        if (timeMillis == 0 && skipCount == 0) {
            // Zero time is ignored once skipping is over.
            return;
        }

        long currentTimeMs = System.currentTimeMillis();
        boolean skipForError = false;
        if (skipCount > 0) {
            --skipCount;
        } else if (lastUpdateMs > 0) {
            // Detect a time jump that does not match the elapsed wall clock time.
            final long vlcTimeDeltaMs = Math.abs(
                   (timeMillis - durationMs) - (currentTimeMs - lastUpdateMs));

            skipForError = vlcTimeDeltaMs > 10000;
        }

        lastUpdateMs = currentTimeMs;

        if (startOffsetMs == -1 && (
                (durationMs == -1 && skipCount == 0) || skipForError)) {
            // For a new channel set start offset if it is the first event,
            // or if this is an error.
            startOffsetMs = timeMillis;
        }

        if ((timeMs <= 0 || timeMillis > timeMs)
                && startOffsetMs <= 0 && (durationMs <= 0 || skipForError)) {
            startOffsetMs = timeMillis;
        }

        durationMs = timeMillis;
    }

    @Override
    public long getDuration() {
        // Returns -1 unless a positive length is at least the current time.
        return timeMs < durationMs || (durationMs <= 0) ? -1 : timeMs;
    }

    @Override
    public long getPosition() {
        long time = durationMs;

        if (startOffsetMs > 0) {
            time -= startOffsetMs;
        }

        // The position is time since the start offset, never negative.
        return time > 0 ? time : 0;
    }

}
