/*
 * Drives the player's progress display. It listens to player events, updates the shared context
 * flags and picks the updater that fits the current playback: catchup, movie, live or empty.
 * Refreshes compute a state through that updater and pass it to the view, which must be a
 * MediaControllerView. Seeks run the other way, turning bar progress into a player position
 * through the same updater. The running flag set by start or SeekStart keeps the catchup, live and
 * movie updaters inactive until SeekEnd clears it.
 */
package ru.bellevio.android.iptv.common.player.progress;

import android.content.Context;
import android.os.Handler;
import android.widget.SeekBar;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import epg.Program;

import ru.bellevio.android.iptv.common.catchup.CatchupOptions;
import ru.bellevio.android.iptv.common.player.BasePlayer;
import ru.bellevio.android.iptv.common.player.MediaControllerView;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.control.PlaybackState;
import ru.bellevio.android.iptv.common.player.state.PlayerEvent;
import ru.bellevio.android.iptv.common.player.state.PlayerListener;
import ru.bellevio.android.iptv.common.player.tvg.ChannelCurrentProgram;
import ru.bellevio.android.iptv.common.tvg.TvgCallback;

public class ProgressController implements PlayerListener
{
    /**
     * Each thread gets its own TimeFormatter because a formatter's buffer is rewritten on every
     * call.
     */
    private final ThreadLocal formatters = new ThreadLocal()
    {
        @Override
        protected Object initialValue()
        {
            return new TimeFormatter();
        }
    };
    private final Handler handler;
    private final ProgressContext state;
    private final TvgCallback clock;
    private final ProgressView view;
    /**
     * Starts as the empty updater, so refreshes before the first selection draw the empty state.
     */
    private ProgressUpdater updater = new EmptyProgressUpdater();

    public ProgressController(@NonNull TvgCallback clock, @NonNull ProgressView view, @NonNull Handler handler)
    {
        this.clock = clock;
        this.view = view;
        this.handler = handler;
        this.state = new ProgressContext(this.formatters, clock);
    }

    /**
     * Checks run in order, so catchup takes precedence over movie and live, and any missing
     * service or channel yields the empty updater.
     */
    private ProgressUpdater selectUpdater()
    {
        PlaybackService service = state.getPlaybackService();
        if (service == null)
        {
            return new EmptyProgressUpdater();
        }
        if (service.getCurrentChannel() == null)
        {
            return new EmptyProgressUpdater();
        }
        ChannelCurrentProgram epg = state.getEpg();
        if (epg != null)
        {
            CatchupOptions opts = epg.getStartingCatchupOptions();
            //noinspection DataFlowIssue
            if (service.getPlayer().isSeekable(opts))
            {
                return new CatchupProgressUpdater(state);
            }
        }
        PlaybackState playerState = service.getPlayerControls();
        // A player that is not yet prepared is handled by the movie updater, whether or not the
        // live flag is set.
        if (!playerState.isPrepared())
        {
            return new MovieProgressUpdater(state);
        }
        if (state.isLive())
        {
            return new LiveProgressUpdater(state);
        }
        // A prepared stream that is neither catchup nor live shows the empty state.
        return new EmptyProgressUpdater();
    }

    /**
     * Draws the current updater's state even when that updater is inactive, unlike updateProgress.
     */
    public static int refreshView(ProgressController controller)
    {
        ProgressUpdater updater = controller.updater;
        ProgressState state = updater.getProgress();
        ((MediaControllerView)controller.view).showProgress(state);

        return state.progress;

    }

    private int updateProgress()
    {
        ProgressUpdater updater = this.updater;
        // An inactive updater leaves the view untouched and reports 0.
        if (updater.isActive())
        {
            ProgressState state = updater.getProgress();
            ((MediaControllerView)this.view).showProgress(state);
            return state.progress;
        }

        return 0;
    }

    private void reselectUpdater()
    {
        // Selection runs at once so callers see the new updater immediately. The posted task
        // selects again on the handler thread before drawing, because the state may change in
        // between.
        ProgressUpdater updater = this.updater = this.selectUpdater();
        if (updater.isActive())
        {
            this.handler.post(() -> {
                this.updater = this.selectUpdater();
                this.updateProgress();
            });
        }
    }

    @Deprecated
    public int clampSeekProgress(SeekBar seekBar, int progress, long duration)
    {
        ProgressUpdater updater = this.updater;
        Program program = updater.getCurrentProgram();
        if (program != null)
        {
            // duration is compared with the program start plus progress, so it works as an
            // absolute end bound. For example, start 1,000, duration 5,000 and progress 4,500 give
            // 5,500 > 5,000, so progress becomes 4,000 and the bar is reset to it.
            if (program.getStartTime() + progress > duration)
            {
                progress = (int) (duration - program.getStartTime());
                seekBar.setProgress(progress);
            }
        }
        return progress;
    }

    @Deprecated
    public Program getCurrentProgram()
    {
        ProgressUpdater updater = this.updater;
        return updater.getCurrentProgram();
    }

    @MainThread
    public void seek(int progressInt, long positionStart)
    {
        PlaybackService service = this.state.getPlaybackService();
        if (service == null)
        {
            return;
        }
        // Re-selects first, so the conversion below uses the updater that matches the current
        // state.
        this.refreshProgress();

        ProgressUpdater updater = this.updater;
        long playbackPosition = updater.toPlaybackPosition(progressInt);
        BasePlayer player = service.getPlayer();
        BasePlayer.SeekPosition pos = player.startSeek(playbackPosition, positionStart);
        // The seek-time label appears only when the player returns a seek position.
        if (pos != null)
        {
            updater.updateView(pos.getStart(), playbackPosition, this.view);
        }
    }

    @MainThread
    public long refreshProgress()
    {
        this.updater = selectUpdater();
        return updateProgress();
    }

    public void setEpg(ChannelCurrentProgram program)
    {
        this.state.setEpg(program);
        // A new EPG can switch between catchup and other modes, so the updater is chosen again.
        this.reselectUpdater();
    }

    @Override
    public void onEvent(PlayerEvent event)
    {
        switch (event)
        {
            case Opening:
            case Playing:
                // Opening and Playing set the paused flag, which the movie updater requires to be
                // active.
                state.setPaused(true);
                break;

            case Stopped:
            case Error:
            case EndReached:
                // Selection happens before the flags are reset, so one last frame is drawn with
                // the old state. The reselect after the switch then uses the reset state.
                updater = selectUpdater();
                if (updater.isActive())
                {
                    handler.post(() -> refreshView(ProgressController.this));
                }
                state.setLive(false);
                state.setPaused(false);
                state.setPauseTime(0);
                break;

            case VisualStarted:
            case VisualPlaying:
                state.setLive(true);
                // This start time feeds the elapsed label shown when live playback has no EPG
                // program.
                state.setPauseTime(clock.getCurrentTimeMillis());
                break;

            case LengthChanged:
                break;

            case SeekStart:
                state.setRunning(true);
                // Seek events only toggle the flag and return, skipping re-selection.
                return;

            case SeekEnd:
                state.setRunning(false);
                return;

            default:
                return;
        }

        this.reselectUpdater();
    }

    public void attach(Context context, @NonNull PlaybackService service)
    {
        this.state.attach(context, service);
    }

    public void start()
    {
        // Sets the running flag, which keeps the catchup, live and movie updaters inactive until a
        // SeekEnd event clears it.
        this.state.setRunning(true);
    }
}
