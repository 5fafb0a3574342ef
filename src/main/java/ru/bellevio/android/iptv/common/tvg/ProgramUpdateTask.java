/*
 * Refreshes the current and next programs of a set of channel trackers on a Handler thread. It
 * then reschedules itself for the earliest upcoming program start. The scheduled flag is the
 * single gate: onSourcesChanged posts the task only when it is not already scheduled,
 * onSourcesRemoved cancels it, and run exits early once the flag is cleared. Each run advances
 * every tracker's time and batches the outdated ones into one EpgCache lookup. It then calls
 * finishedCallback and either posts itself again or clears the flag when no future start is known.
 */
package ru.bellevio.android.iptv.common.tvg;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import androidx.core.util.Pair;

import app.epg.cache.EpgCache;
import epg.ChannelInfo;
import epg.Program;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ProgramUpdateTask extends TvgListener implements Runnable {
    final private Handler handler;
    final private TvgLoader.TvgCallback listener;
    /**
     * True from the first post until a cancellation or a run that finds nothing to schedule.
     */
    final private AtomicBoolean scheduled = new AtomicBoolean();
    final private Runnable finishedCallback;
    /**
     * Volatile because the caller of onSourcesChanged writes it and the handler thread reads it.
     */
    private volatile ChannelProgramTracker[] items;

    ProgramUpdateTask(Context context, final Handler handler, final TvgLoader.TvgCallback listener, final Runnable finishedCallback) {
        super(context);
        this.handler = handler;
        this.listener = listener;
        this.finishedCallback = finishedCallback;
    }

    @Override
    public void onSourcesChanged(ChannelProgramTracker[] items) {
        // While already scheduled, a new array is ignored and the running cycle keeps the old one.
        if (scheduled.compareAndSet(false, true)) {
            this.items = items;
            handler.post(this);
        }
    }

    @Override
    public void onSourcesRemoved(ChannelProgramTracker[] items) {
        // Cancels only when scheduled. A run already executing finishes its pass but does not
        // repost, since it checks the flag again before posting.
        if (scheduled.compareAndSet(true, false)) {
            handler.removeCallbacks(this);
        }
    }

    @Override
    public void run() {
        if (!scheduled.get())
            return;

        final ChannelProgramTracker[] items = this.items;
        //noinspection ConstantConditions
        ((TvgLoader.EmptyCallback) listener).updateStarted();

        final long now = System.currentTimeMillis();
        // Group outdated trackers by channel and find the nearest upcoming program start.
        long nextStart = Long.MAX_VALUE;

        final HashMap<ChannelInfo, List<ChannelProgramTracker>> updateMap = new HashMap<>(items.length);
        for (ChannelProgramTracker item : items) {
            item.onTimeChanged(now);
            // Outdated trackers with a channel are grouped so each channel is looked up once.
            // Outdated ones without a channel get null programs at once. Current ones only
            // contribute a start time that is still in the future.
            if (item.isOutdated()) {
                final ChannelInfo channel = item.getChannel();
                if (channel != null) {
                    List<ChannelProgramTracker> trackers = updateMap.get(channel);
                    if (trackers == null) {
                        trackers = new ArrayList<>(1);
                        updateMap.put(channel, trackers);
                    }
                    trackers.add(item);
                } else {
                    item.updatePrograms(null, null, now);
                }
            } else {
                final long nextStartTime = item.getNextStartTime();
                if (nextStartTime > now) {
                    nextStart = Math.min(nextStart, nextStartTime);
                }
            }
        }

        if (updateMap.size() > 0) {
            final long queryTime = System.currentTimeMillis();

            // One batch query for all grouped channels at queryTime; channels missing from the
            // result keep their entries in updateMap.
            Map<ChannelInfo, Pair<Program, Program>> programsAt = EpgCache.getInstance(context).getProgramsAt(
                    updateMap.keySet(), queryTime);

            final long updateTime = System.currentTimeMillis();
            long updatedNextStart = Long.MAX_VALUE;

            for (Map.Entry<ChannelInfo, Pair<Program, Program>> entry : programsAt.entrySet()) {
                // remove leaves only the unanswered channels in updateMap, and those trackers get
                // the null update below.
                final Collection<ChannelProgramTracker> trackers = updateMap.remove(entry.getKey());
                if (trackers != null) {
                    for (ChannelProgramTracker tracker : trackers) {
                        final Pair<Program, Program> programs = entry.getValue();
                        tracker.updatePrograms(programs.first, programs.second, updateTime);
                        tracker.onTimeChanged(updateTime);
                        // Unlike the first pass, this value is taken without comparing it to now.
                        // A start already past leads to an immediate repost below.
                        updatedNextStart = Math.min(updatedNextStart, tracker.getNextStartTime());
                    }
                }
            }

            for (final List<ChannelProgramTracker> trackers : updateMap.values()) {
                for (ChannelProgramTracker tracker : trackers) {
                    tracker.updatePrograms(null, null, updateTime);
                }
            }
            nextStart = Math.min(nextStart, updatedNextStart);
        }

        finishedCallback.run();

        if (nextStart != Long.MAX_VALUE) {
            //noinspection ConstantConditions
            ((TvgLoader.EmptyCallback) listener).updateStarted();
            // postAtTime runs on the uptime clock, so the wall-clock gap is added to uptimeMillis.
            // A start 10000 ms ahead with uptime 500000 posts at 510000.
            final long delay = nextStart - System.currentTimeMillis();
            final long uptime = SystemClock.uptimeMillis() + delay;
            // Checked again so that a cancellation during this run prevents the repost.
            if (scheduled.get()) {
                handler.postAtTime(this, uptime);
            }
        } else {
            // Nothing left to schedule.
            scheduled.set(false);
        }
    }
}
