/*
 * Keeps a channel's current program, its scheduled next program, a progress value on a 0–1000
 * scale and an outdated flag in step with a playback time. Callers load programs through
 * updatePrograms, which clears the flag, and move the time through onTimeChanged. refreshState
 * then keeps the current program, promotes the scheduled one or drops both, and sets the flag
 * whenever the caller should supply fresh programs. assignPrograms re-runs refreshState after any
 * change and then calls the onProgramChanged hook for subclasses. Most accessors are synchronized,
 * and the fields are volatile so the unsynchronized getters still see recent values.
 */
package ru.bellevio.android.iptv.common.tvg;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epg.ChannelInfo;
import epg.Program;

/*
  Tracks current element by time.
 */
public class ChannelProgramTracker {

    private final ChannelInfo channel;
    private volatile Program currentProgram = null;
    private volatile Program nextProgram;
    /**
     * A value of -1 means there is no current program, or the time lies before the current
     * program's start.
     */
    private volatile int progress = 0; // Progress scaled to 1000
    private volatile boolean outdated;

    public ChannelProgramTracker(ChannelInfo channel) {
        this.channel = channel;
        this.outdated = true;
    }

    /**
     * Recomputes programs, progress and the outdated flag for the given time. For example, with a
     * current program from 10:00 to 11:00 and a time of 9:30, it returns early with progress -1
     * and the programs left untouched.
     */
    private void refreshState(long time) {

        if (currentProgram != null && time < currentProgram.getStartTime()) {
            // Rewinded before current program. Scheduled programs became outdated.
            progress = -1;
            outdated = true;
            return;
        } else if (currentProgram == null || time > currentProgram.getEndTime()) {
            // new program or next program should be selected
            if (nextProgram != null && nextProgram.getStartTime() <= time && nextProgram.getEndTime() > time) {
                // Scheduled program reached it's time.
                assignPrograms(nextProgram, null, time);
                outdated = true;
            } else if (nextProgram == null || time < nextProgram.getEndTime()) {
                // No current program; keep the scheduled one as next.
                assignPrograms(null, nextProgram, time);
            } else { // finished program/s before, scheduled elements are outdated
                assignPrograms(null, null, time);
                outdated = true;
            }
        }

        Program p = currentProgram;

        if (currentProgram == null) {
            progress = -1;
        } else {
            // Reaching 1000 means the current program has run to its end, so the tracker asks for
            // a reload.
            progress = p.getScaledOffset(time, 1000);
            if (progress == 1000) {
                outdated = true;
            }
        }
    }

    /**
     * Programs are compared by reference, so the re-run of refreshState and the hook happen only
     * when a different object is assigned. The hook runs after the refresh, so getters called from
     * it already return the new state.
     */
    private void assignPrograms(Program program, Program nextProgram, long time) {
        if (program != currentProgram || nextProgram != this.nextProgram) {
            Program oldProgram = currentProgram;

            this.currentProgram = program;
            this.nextProgram = nextProgram;
            refreshState(time);
            onProgramChanged(oldProgram, program, nextProgram);
        }
    }

    protected void onProgramChanged(@Nullable Program oldProgram,
                                    @Nullable Program newProgram,
                                    @Nullable Program nextProgram) {
    }

    public Program getNextProgram() {
        return nextProgram;
    }

    /**
     * Long.MAX_VALUE stands for "no next program", so any time comparison treats it as never
     * starting.
     */
    public synchronized long getNextStartTime() {
        return nextProgram == null ? Long.MAX_VALUE : nextProgram.getStartTime();
    }

    public final synchronized Program getCurrentProgram() {
        return currentProgram;
    }

    public final synchronized int getProgress() {
        return progress;
    }

    final ChannelInfo getChannel() {
        return channel;
    }

    public boolean hasNoPrograms() {
        return currentProgram == null && nextProgram == null;
    }

    public final boolean isOutdated() {
        return outdated;
    }

    void markOutdated() {
        outdated = true;
    }

    public final synchronized void updatePrograms(@Nullable Program program,
                                                  @Nullable Program nextProgram,
                                                  long time) {
        assignPrograms(program, nextProgram, time);
        // This is cleared after the refresh inside assignPrograms, so it overrides any outdated
        // mark that the refresh just set.
        outdated = false;
    }

    public synchronized void onTimeChanged(long time) {
        refreshState(time);
    }

    @NonNull
    @Override
    public String toString() {
        return channel.getName() + '|' +
                "p=" + (currentProgram == null ? null : currentProgram.getTitle()) + '|' +
                "next=" + (nextProgram == null ? null : nextProgram.getTitle()) + '|' +
                "progress=" + progress + '|' +
                "_outdated=" + outdated;
    }
}
