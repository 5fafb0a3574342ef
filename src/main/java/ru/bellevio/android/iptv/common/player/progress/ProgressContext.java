/*
 * Holds the state shared by the controller and every updater. This covers the Android context and
 * playback service given by attach, the EPG, the time source, the pause time and three flags. The
 * controller writes it in response to player events, and the updaters only read it. Context and
 * service stay null until attach is called.
 */
package ru.bellevio.android.iptv.common.player.progress;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.tvg.ChannelCurrentProgram;
import ru.bellevio.android.iptv.common.tvg.TvgCallback;

public class ProgressContext
{
    private Context context;
    private PlaybackService playbackService;
    private final TvgCallback clock;
    private ChannelCurrentProgram epg;
    /**
     * Wall-clock milliseconds recorded when live visuals start; zero means nothing is recorded.
     */
    private long pauseTime;
    /**
     * The flags are atomic, so writes from event callbacks are visible to refreshes that run later
     * on the handler.
     */
    private final AtomicBoolean running = new AtomicBoolean();
    private final AtomicBoolean paused = new AtomicBoolean();
    private final AtomicBoolean live = new AtomicBoolean();
    /**
     * Supplies one TimeFormatter per thread, because each formatter reuses a single text buffer.
     */
    private final ThreadLocal formatters;

    public ProgressContext(ThreadLocal formatters, TvgCallback clock)
    {
        this.formatters = formatters;
        this.clock = clock;
    }

    public @NonNull Context getContext()
    {
        return this.context;
    }

    public @Nullable ChannelCurrentProgram getEpg()
    {
        return this.epg;
    }

    public @Nullable PlaybackService getPlaybackService()
    {
        return this.playbackService;
    }

    public long getPauseTime()
    {
        return this.pauseTime;
    }

    public @NonNull TimeFormatter getFormatters()
    {
        //noinspection ConstantConditions
        return (TimeFormatter)this.formatters.get();
    }

    public @NonNull TvgCallback getClock()
    {
        return this.clock;
    }

    public boolean isPaused()
    {
        return this.paused.get();
    }

    public boolean isRunning()
    {
        return this.running.get();
    }

    public boolean isLive()
    {
        return this.live.get();
    }

    public void setEpg(ChannelCurrentProgram epg)
    {
        this.epg = epg;
    }

    public void setPaused(boolean value)
    {
        this.paused.set(value);
    }

    public void attach(Context context, PlaybackService playbackService)
    {
        // Both values are replaced together; updaters built earlier read them through this
        // context, so they see the new ones.
        this.context = context;
        this.playbackService = playbackService;
    }

    public void setPauseTime(long time)
    {
        this.pauseTime = time;
    }

    public void setRunning(boolean value)
    {
        this.running.set(value);
    }

    public void setLive(boolean value)
    {
        this.live.set(value);
    }
}
