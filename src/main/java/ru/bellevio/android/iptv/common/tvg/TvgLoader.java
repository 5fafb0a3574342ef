/*
 * Keeps one ChannelProgramTracker per channel position and reports the array to a TvgListener,
 * which create makes a ProgramUpdateTask. All loaders share one background HandlerThread;
 * postSources queues list changes there as message 1, so bursts collapse to the latest list. While
 * started, each EPG update notice marks every tracker outdated and reports the array again. Each
 * report first announces the current trackers as removed, then as changed only if the loader is
 * running and at least one tracker has a channel; stop drops pending messages and the update
 * listener.
 */
package ru.bellevio.android.iptv.common.tvg;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import app.epg.cache.UpdateNotifier;
import epg.ChannelInfo;

public class TvgLoader {

    /**
     * One thread for every loader, started when the class loads.
     */
    static final HandlerThread thread = new HandlerThread("TvgThread");

    static {
        thread.start();
    }

    public static TvgLoader create(Context context, Runnable onUpdatedRunnable) {

        Handler handler = new Handler(thread.getLooper(), MessageDispatcher.INSTANCE);

        // The task gets the same handler, so its work and queued source changes share the
        // TvgThread.
        return new TvgLoader(handler, new ProgramUpdateTask(context, handler, DEFAULT_CALLBACK, onUpdatedRunnable));
    }

    public static class EmptyCallback implements TvgCallback {

        private EmptyCallback() {
        }

        public void updateStarted() {
        }
    }

    public static final EmptyCallback DEFAULT_CALLBACK = new EmptyCallback();

    public interface TvgCallback {
    }

    /**
     * Position i matches channel i of the last list set; empty until the first list arrives.
     */
    private ChannelProgramTracker[] sources = new ChannelProgramTracker[0];

    private final Handler handler;
    private final TvgListener listener;

    private TvgLoader(Handler handler, TvgListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    /**
     * Each EPG update notice counts as outdated data for every tracker.
     */
    private final UpdateNotifier.UpdateListener scheduledUpdate = () -> updateSources(true);

    /**
     * Set by start and stop and read in updateSources, which may run on the TvgThread.
     */
    private final AtomicBoolean running = new AtomicBoolean();

    private synchronized void updateSources(boolean epgOutdated) {

        // Removal is always announced first, even when the method then returns early.
        notifyStopped();

        boolean hasChannels = false;
        for (ChannelProgramTracker source : sources) {
            if (source.getChannel() != null) {
                hasChannels = true;
                break;
            }
        }
        // An empty array, or one with only null channels, stops here after the removal notice.
        if (!hasChannels) {
            return;
        }

        if (epgOutdated) {
            for (ChannelProgramTracker source : sources) {
                source.markOutdated();
            }
        }
        // While stopped the trackers are kept and marked, but not reported as changed.
        if (running.get()) {
            listener.onSourcesChanged(sources);
        }
    }

    private synchronized void notifyStopped() {
        listener.onSourcesRemoved(sources);
    }

    public ChannelProgramTracker getSource(int position) {
        return position >= 0 && position < sources.length ? sources[position] : null;
    }

    /**
     * Builds the new array position by position, reusing a tracker whose ChannelInfo equals the
     * new channel so its state survives. For old channels [A, B] and new [B, C], B keeps its
     * tracker and C gets a fresh one.
     */
    public void setSources(ChannelInfo[] channels) {

        Map<ChannelInfo, ChannelProgramTracker> oldSources;
        // Reuse existing trackers of the same channels
        if (sources.length == 0) {
            oldSources = Collections.emptyMap();
        } else {
            // A channel listed twice in the old array maps to its later tracker.
            oldSources = new HashMap<>();
            for (ChannelProgramTracker old : sources) {
                ChannelInfo oldChannel = old.getChannel();
                if (oldChannel != null) {
                    oldSources.put(oldChannel, old);
                }
            }
        }

        ChannelProgramTracker[] newSources = new ChannelProgramTracker[channels.length];
        // Use old trackers if possible
        for (int i = 0; i < channels.length; ++i) {
            ChannelInfo channel = channels[i];
            if (channel != null) {
                ChannelProgramTracker old = oldSources.get(channel);
                if (old != null) {
                    newSources[i] = old;
                }
            }
            // Null channels and unmatched ones both get a new tracker.
            if (newSources[i] == null) {
                newSources[i] = new ChannelProgramTracker(channel);
            }
        }

        sources = newSources;
        // Passing false leaves reused trackers unmarked, so only new trackers start from scratch.
        updateSources(false);
    }

    public void start() {
        // Running is set before the update so the first pass reports the trackers as changed.
        running.set(true);

        UpdateNotifier.addListener(scheduledUpdate);
        updateSources(true);
    }

    public void stop() {

        running.set(false);

        // Drops a list still waiting from postSources so it cannot apply after stop.
        handler.removeMessages(1);
        UpdateNotifier.removeListener(scheduledUpdate);

        notifyStopped();
    }

    /**
     * Coalesces bursts: a pending update is replaced by the latest list. An empty list is applied
     * at once on the calling thread, in place of any pending one.
     */
    public void postSources(ChannelInfo[] channels) {
        if (channels.length > 0) {
            handler.removeMessages(1);
            // setSources runs later on the TvgThread; only the newest queued list survives.
            handler.sendMessage(handler.obtainMessage(1, (Runnable) () -> setSources(channels)));
        } else {
            // A list still pending is older than this empty one, so it is dropped.
            handler.removeMessages(1);
            // The trackers are dropped without updateSources, so the listener hears only a
            // removal.
            sources = new ChannelProgramTracker[0];
            notifyStopped();
        }
    }

}
