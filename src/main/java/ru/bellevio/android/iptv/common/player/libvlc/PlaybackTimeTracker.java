package ru.bellevio.android.iptv.common.player.libvlc;

import ru.bellevio.android.iptv.common.player.control.PlaybackState;
import ru.bellevio.android.iptv.common.player.control.PlaybackUtils;

/**
 * timeMs holds the latest player time, which updateDuration sets to the known duration, and
 * lengthMs holds the length.
 */
public class PlaybackTimeTracker implements PlaybackState {

    private int skipCount;
    private long timeMs = -1;
    private long lengthMs = -1;
    private long startOffsetMs = -1;
    private long lastUpdateMs = -1;

    @Override
    public boolean isPrepared() {
        return PlaybackUtils.isLive(this);
    }

    void updateDuration() {
        if (getDuration() > 0) {
            timeMs = getDuration();
        } else {
            lengthMs = -1;
            timeMs = -1;
        }

        startOffsetMs = -1;
        lastUpdateMs = -1;
    }

    public void reset() {
        lengthMs = timeMs = lastUpdateMs = startOffsetMs = -1;
        skipCount = 5;
    }

    boolean isEnded() {
        // True when a duration is known and the position has not passed it.
        return getDuration() > 0 && lengthMs <= timeMs;
    }

    void setLength(long length) {
        lengthMs = length;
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
                   (timeMillis - timeMs) - (currentTimeMs - lastUpdateMs));

            skipForError = vlcTimeDeltaMs > 10000;
        }

        lastUpdateMs = currentTimeMs;

        if (startOffsetMs == -1 && (
                (timeMs == -1 && skipCount == 0) || skipForError)) {
            // For a new channel set start offset if it is the first event,
            // or if this is an error.
            startOffsetMs = timeMillis;
        }

        if ((lengthMs <= 0 || timeMillis > lengthMs)
                && startOffsetMs <= 0 && (timeMs <= 0 || skipForError)) {
            startOffsetMs = timeMillis;
        }

        timeMs = timeMillis;
    }

    @Override
    public long getDuration() {
        // Returns -1 unless a positive length is at least the current time.
        return lengthMs < timeMs || (timeMs <= 0) ? -1 : lengthMs;
    }

    @Override
    public long getPosition() {
        long time = timeMs;

        if (startOffsetMs > 0) {
            time -= startOffsetMs;
        }

        // The position is time since the start offset, never negative.
        return time > 0 ? time : 0;
    }

}
