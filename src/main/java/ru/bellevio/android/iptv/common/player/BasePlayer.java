/*
 * Base for playback engines: it owns the seek logic, the event dispatcher and the player-side
 * lifecycle hooks, and leaves the actual media calls (open, play, pause, setPosition, tracks) to
 * subclasses. A seek works in three steps. startSeek records a pending SeekPosition and posts
 * START_SEEK on the background looper with a 500 ms delay. performSeek then applies it by starting
 * an archive command, queuing the media or setting the position. cancelSeek clears it.
 * PlayerStateListener also ends a pending seek when playback reports Playing, Error or EndReached.
 * While a seek is pending, getPlaybackPosition reports its target instead of the engine's own
 * position.
 */
package ru.bellevio.android.iptv.common.player;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;

import epg.Program;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import ru.bellevio.android.iptv.common.PlaybackController;
import ru.bellevio.android.iptv.common.catchup.CatchupOptions;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.player.control.PlayerHandler;
import ru.bellevio.android.iptv.common.player.control.PlayerMessage;
import ru.bellevio.android.iptv.common.player.control.PlayerMessenger;
import ru.bellevio.android.iptv.common.player.control.PlaybackUtils;
import ru.bellevio.android.iptv.common.player.control.SeekCalculator;
import ru.bellevio.android.iptv.common.player.playback.PlayCommand;
import ru.bellevio.android.iptv.common.player.playback.PlaybackRequest;
import ru.bellevio.android.iptv.common.player.playback.VideoSettings;
import ru.bellevio.android.iptv.common.player.state.PlayerEvent;
import ru.bellevio.android.iptv.common.player.state.PlayerListener;
import ru.bellevio.android.iptv.common.player.state.PlayerStateDispatcher;
import ru.bellevio.android.iptv.common.player.tvg.ChannelCurrentProgram;
import ru.bellevio.android.iptv.common.util.async.Promise;
import ru.bellevio.android.iptv.common.util.async.TaskScheduler;

public abstract class BasePlayer {

    public static final int NONE = 0;
    private AudioManager audioManager;
    private final PlaybackDispatcher dispatcher;
    /**
     * Runs seek messages on the service's background looper; startSeek, cancelSeek, stopPlayback
     * and release all cancel messages through it.
     */
    protected final PlayerHandler seekScheduler = new PlayerHandler(this, PlaybackService.getBackgroundLooper());
    /**
     * Holds the seek that has not been applied yet, or null. The swap to null happens in
     * cancelSeek and is atomic, so SeekEnd is dispatched at most once per pending seek.
     */
    private final AtomicReference<SeekPosition> pendingSeek = new AtomicReference<>();
    /**
     * Gives the step that rewind and forward add or subtract. next is fed each target, and
     * cancelSeek resets it.
     */
    private final SeekCalculator seekSteps = new SeekCalculator(new int[]{10000, 10, 30000, 20, 60000});
    protected final TaskScheduler statsReporter = TaskScheduler.forLooper(PlaybackService.getBackgroundLooper());
    public final Context context;
    protected final PlaybackService service;

    private final class PlayerStateListener implements PlayerListener {
        PlayerStateListener() {}

        @Override
        public void onEvent(PlayerEvent event) {
            // With no pending seek there is nothing to end, so every event is ignored.
            SeekPosition pendingSeek = BasePlayer.this.pendingSeek.get();
            if (pendingSeek == null) {
                return;
            }

            switch (event) {
                case Playing:
                    // Playing ends the seek only when it comes from the same media the seek was
                    // made on and the subclass does not block it. Playing from another channel
                    // leaves the seek pending.
                    if (pendingSeek.media.equivalentTo(PlaybackController.getInstance().getCurrentChannel())
                            && !isSeekBlocked(pendingSeek)) {
                        cancelSeek();
                        return;
                    }
                    return;
                case Error:
                // Error and EndReached end a pending seek in every case, so the UI does not stay
                // in seeking state.
                case EndReached:
                    cancelSeek();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Returns the programme that the current channel's tracker reports now, or null when no
     * current-programme value is set. It is read once in startSeek and again in performSeek to
     * offset the target.
     */
    private Program currentStreamInfo() {
        ChannelCurrentProgram
            currentProgram = (ChannelCurrentProgram) PlaybackController.getInstance().getCurrentTvg().getValue();

        return currentProgram == null ? null: currentProgram.getTracker().getCurrentProgram();
    }

    public final PlaybackDispatcher getEventDispatcher() {
        return dispatcher;
    }

    protected final AudioManager getAudioManager() {
        // The AudioManager is looked up on first use and then cached in the field.
        if (this.audioManager == null) {
            this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        return this.audioManager;
    }

    /**
     * The order is: drop the scheduled START_SEEK, reset the step sizes, then take the pending
     * seek. SeekEnd and the clearing of start params happen only if a seek was pending, so
     * repeated calls are harmless.
     */
    public void cancelSeek() {
        seekScheduler.cancel(PlayerMessage.START_SEEK);
        seekSteps.reset();
        SeekPosition position = pendingSeek.getAndSet(null);
        if (position != null) {
            dispatcher.onEvent(PlayerEvent.SeekEnd);
            service.clearStartParams();
        }
    }

    public abstract boolean setVolume(float f);

    public final void stopPlayback() {
        // Same as stopPlaybackThen with a no-op action.
        Runnable action = () -> {};
        cancelSeek();
        // Cancels every queued message, not only START_SEEK, before the subclass's execute runs
        // the action.
        seekScheduler.cancelAll();
        execute(action);
    }

    public void stopPlaybackThen(@NonNull Runnable action) {
        cancelSeek();
        seekScheduler.cancelAll();
        execute(action);
    }

    /**
     * Applies a seek after its 500 ms delay. The target is first shifted by getAdjustedPosition,
     * and then one of three branches runs. A seekable seek becomes an archive command. On an idle
     * player the media is queued with a start position. On a running player the position is set
     * directly. Each branch ends the seek: the first through the callback handed to
     * startChannelWith, the other two by calling cancelSeek directly.
     */
    public void performSeek(SeekPosition seek, long position, BasePlayer player) {
        long adjustedPosition = seek.getAdjustedPosition(currentStreamInfo()) ;
        if (seek.isSeekable()) {
            // Seekable
            PlayCommand command = seek.media.getCommand();
            CatchupOptions options = command.getCatchupOptions();

            // The archive start is the catchup options' position time plus the adjusted offset.
            // The original command and options are passed along so the new command keeps the same
            // programme.
            PlayCommand result = ChannelCurrentProgram.createArchiveCommand(options.getPositionTime() + adjustedPosition,
                    seek.timestamp, options.getProgram(),
                    seek.media.getCommand(), options);

            // Whether Chromecast is connected decides which catchup URL the command produces.
            PlaybackRequest media = new PlaybackRequest(Uri.parse(result.getCatchupUrl(ChromecastService.getInstance(context).isConnected())),
                    result);
            service.startChannelWith(media, false, this::cancelSeek);
        } else if (isIdle()) {
            // If the request carries catchup options, they are removed and a new request is built
            // from the stripped command. The start position is then set on that new request rather
            // than on the original media.
            if (seek.media.getCommand().getCatchupOptions() != null) {
                PlayCommand result = seek.media.getCommand().withCatchupOptions(null);
                PlaybackRequest media = new PlaybackRequest(Uri.parse(result.getCatchupUrl(ChromecastService.getInstance(context).isConnected())),
                        result);
                media.setStartPosition(adjustedPosition);
                dispatcher.queueItem(media);
            } else {
                seek.media.setStartPosition(adjustedPosition);
                dispatcher.queueItem(seek.media);
            }
            cancelSeek();
        } else {
            // Start params are updated before the jump, so a later restart from saved params uses
            // the current session.
            service.updateStartParams();
            setPosition(adjustedPosition);
            cancelSeek();
        }
    }

    public void releaseService() {
    }

    public void onStart() {
    }

    public void onConfigChanged(boolean fullscreen, boolean pip) {
    }

    protected abstract void execute(@NonNull Runnable action);

    public void onPrepare() {
    }

    public void onChannelChanged(PlayerHost player) {
    }

    public void onDestroy() {
    }

    public void onResume() {
    }

    public void onSurfaceChanged(boolean fullscreen, boolean pip) {
    }

    public void onStartLoading() {
    }

    /**
     * Final teardown: pending messages are dropped, the stats scheduler is shut down and the
     * recovery chain in the dispatcher is reset.
     */
    public void release() {
        seekScheduler.cancelAll();
        statsReporter.shutdown();
        dispatcher.flush();
    }

    protected void runOnPlayer(Runnable action) {
        service.runOnActivity(action);
    }

    protected final void runOnService(Consumer<PlayerHost> action) {
        service.consumeActivity(action);
    }

    /**
     * Records a seek to target and schedules it; it returns null when target is -1 or when there
     * is no current channel. Each call pushes performSeek back by 500 ms, so only the last target
     * of a burst is applied. For example, two quick presses of rewind from position P with steps
     * s1 and s2 give targets P−s1 and P−s1−s2. The second SeekPosition keeps start P, because
     * start and length are copied from the pending seek.
     */
    public SeekPosition startSeek(long target, long timestamp) {
        if (target == -1) {
            return null;
        }

        // Only the scheduled seek is cancelled: a pending one stays, so repeated presses go on from
        // it and their steps grow.
        seekScheduler.cancel(PlayerMessage.START_SEEK);

        PlaybackRequest media = PlaybackController.getInstance().getCurrentChannel();
        if (media == null) {
            return null;
        }
        // SeekStart is dispatched on every accepted call, including calls that replace a pending
        // seek.
        dispatcher.dispatch(PlayerEvent.SeekStart);

        SeekPosition currentSeek = pendingSeek.get();
        long start;
        long length;
        if (currentSeek != null) {
            start = currentSeek.getStart();
            length = currentSeek.getDuration();
        } else {
            ru.bellevio.android.iptv.common.player.control.PlaybackState currentPlaybackState = getCurrentPosition();
            start = currentPlaybackState.getPosition();
            length = currentPlaybackState.getDuration();
        }
        // The current programme is captured now so performSeek can tell if it changed during the
        // delay. Whether the seek is seekable is also fixed here, from the channel's catchup
        // options.
        SeekPosition newSeekPosition = new SeekPosition(start, target, length,
                timestamp, media, currentStreamInfo(), isSeekable(media.getCommand().getCatchupOptions()));

        // The seek is published before scheduling so getPlaybackPosition and isSeeking report it
        // immediately.
        this.pendingSeek.set(newSeekPosition);
        seekSteps.next(target);
        seekScheduler.postDelayed(PlayerMessage.START_SEEK,
                m -> performSeek(newSeekPosition, target, m), 500L);
        return newSeekPosition;
    }

    /**
     * Points at one entry of a ChannelList; getName casts that item to String, so index must be
     * within items and the item must be a String.
     */
    public static class ChannelRef {
        final ChannelList list;
        final int index;

        public ChannelRef(ChannelList list, int index) {
            this.list = list;
            this.index = index;
        }

        public String getName() {
            return (String) list.items.get(index);
        }
    }

    protected abstract void setPosition(long positionMs);

    protected abstract Promise createAudioTrack(int trackType, int audioTrack);

    protected abstract Promise createSubtitleTrack(int trackType, int subtitleTrack);

    public abstract void setPlaybackRate(float rate);

    /**
     * True only when catchup options exist and either hasEnded() is true or the options are not at
     * now. With null options it is always false.
     */
    public Boolean isSeekable(CatchupOptions options) {
        if (options == null) {
            return false;
        }

        return hasEnded() || !options.isAtNow();
    }

    public final void startOrResume() {
        PlaybackState state = getState();

        // Idle starts from saved params; loading is left alone; any other state plays on.
        if (state == PlaybackState.IDLE) {
            start(service.getStartParams());
        } else if (state != PlaybackState.LOADING) {
            play();
        }
    }

    public final void rewind() {
        // The base is getPlaybackPosition, so while a seek is pending each press moves on from the
        // pending target rather than from the engine's position.
        startSeek(getPlaybackPosition().getPosition() - seekSteps.getStep(), System.currentTimeMillis());
    }

    public final void forward() {
        startSeek(getPlaybackPosition().getPosition() + seekSteps.getStep(), System.currentTimeMillis());
    }

    protected abstract void play();

    public abstract void setVideoFormat(VideoFormat videoFormat);

    public final void start(PlayerStartParams playerStartParams) {
        open(playerStartParams);
    }

    /**
     * Replays the player's current state to the dispatcher as a sequence of events. A Chromecast
     * session start is sent first if one is connected. Idle stops there. Any other state sends the
     * fixed opening sequence and then one state event: Buffering for loading, Paused for paused,
     * or Playing plus VisualPlaying for playing.
     */
    void sendStateEvents() {
        final PlayerStateDispatcher events = dispatcher;

        if (ChromecastService.getInstance(context).isConnected()) {
            events.dispatch(PlayerEvent.ChromecastSessionStart);
        }

        PlaybackState playerState = getState();

        if (playerState == PlaybackState.IDLE) {
            return;
        }

        events.dispatch(PlayerEvent.Opening);
        events.dispatch(PlayerEvent.MediaChanged);
        events.dispatch(PlayerEvent.AudioOutputAttached);
        events.dispatch(PlayerEvent.SubtitleOutputAttached);
        events.dispatch(PlayerEvent.VideoOutputSelected);
        events.dispatch(PlayerEvent.SeekableChanged);
        events.dispatch(PlayerEvent.LengthChanged);

        switch (playerState) {
            case LOADING:
                events.dispatch(PlayerEvent.Buffering);
                break;
            case PAUSED:
                events.dispatch(PlayerEvent.Paused);
                break;
            case PLAYING:
                events.dispatch(PlayerEvent.Playing);
                events.dispatch(PlayerEvent.VisualPlaying);
                break;
        }

    }

    protected BasePlayer(PlaybackService service) {
        this.service = service;
        // The service itself serves as the Context.
        this.context = service;
        this.dispatcher = new PlaybackDispatcher(service);
        // The listener is registered here so that every player ends its pending seek on Playing,
        // Error or EndReached.
        dispatcher.addListener(new PlayerStateListener());
    }

    protected abstract ru.bellevio.android.iptv.common.player.control.PlaybackState getCurrentPosition();

    /**
     * While a seek is pending, this returns the SeekPosition, so callers see the target position
     * and the duration captured at seek time.
     */
    public ru.bellevio.android.iptv.common.player.control.PlaybackState getPlaybackPosition() {
        SeekPosition position = pendingSeek.get();
        return position != null ? position : getCurrentPosition();
    }

    public abstract Promise getTrackInfo();

    public abstract Promise getTracks();

    public abstract VideoSettings.Codec getVideoOutput();

    /** Keeps the start params and pauses: the notification's pause and a lost audio focus. */
    public void restart() {
        service.updateStartParams();
        pause();
    }

    public abstract void setVideoOutput(VideoSettings.AspectRatio videoOutput);

    @NonNull
    public abstract PlaybackState getState();

    public boolean isIdle() {
        return getState() == PlaybackState.IDLE;
    }

    /**
     * Delegates to isPrepared() of the engine's own current position.
     */
    public boolean hasEnded() {
        return getCurrentPosition().isPrepared();
    }

    public boolean isPaused() {
        return getState() == PlaybackState.PAUSED;
    }

    public boolean isPlaying() {
        return getState() == PlaybackState.PLAYING;
    }

    protected abstract void pause();

    public boolean isSeekable() {
        return true;
    }

    /**
     * Hook for subclasses; the default false lets any matching Playing event end the pending seek.
     */
    protected boolean isSeekBlocked(SeekPosition seek) {
        return false;
    }

    /** Paused, so that starting the screen again resumes it. */
    public boolean isSuspended() {
        return isPaused();
    }

    public void resume() {
        play();
    }

    /** Switches the subtitles from the selected track to the chosen one. */
    public Promise applyTrackChange(int selectedIndex, int index) {
        return createSubtitleTrack(selectedIndex, index);
    }

    /** Plays a past programme from the archive, not the live stream. */
    public boolean isArchive() {
        PlaybackRequest request = service.getCurrentChannel();
        CatchupOptions options = request != null ? request.getCommand().getCatchupOptions() : null;
        return options != null && !options.isAtNow();
    }

    public void togglePause() {
        // Pause and play switching is delegated to PlayerToggleConsumer.
        PlayerToggleConsumer.INSTANCE.accept(this);
    }

    /** Plays on without a picture; a player that draws nothing here has nothing to drop. */
    public void switchToAudioOnly() {
    }

    public boolean isSeeking() {
        return pendingSeek.get() != null;
    }

    protected abstract void open(PlayerStartParams start);

    public PlayerMessenger getSeekHandler() {
        return seekScheduler;
    }

    public abstract void reset();

    public static class ChannelList {

        /**
         * Left untyped; ChannelRef.getName expects String items.
         */
        public final List items;
        /**
         * -1, the value the no-argument constructor sets, means no entry is selected.
         */
        public final int selectedIndex;

        public ChannelList() {
            this(Collections.emptyList(), -1);
        }

        public ChannelList(List items, int selectedIndex) {
            this.items = items;
            this.selectedIndex = selectedIndex;
        }
    }

    /**
     * A pending seek that can stand in for the player's PlaybackState: getPosition returns the
     * target, and getStart returns the position where the seek chain began.
     */
    public static class SeekPosition implements ru.bellevio.android.iptv.common.player.control.PlaybackState {
        private final long position;
        private final long startPosition;
        /**
         * Not final and package-visible, unlike the other fields.
         */
        long timestamp;
        private final long duration;
        private final boolean seekable;
        public final Program streamInfo;
        private final PlaybackRequest media;

        public long getStart() {
            return startPosition;
        }

        @Override
        public long getPosition() {
            return position;
        }

        public boolean isSeekable() {
            return seekable;
        }

        @Override
        public long getDuration() {
            return duration;
        }

        /**
         * The target becomes the position; the timestamp is when the seek was asked for.
         */
        public SeekPosition(long start, long target, long duration,
                            long timestamp, @NonNull PlaybackRequest media,
                            @Nullable Program streamInfo, boolean seekable) {
            startPosition = start;
            this.position = target;
            this.duration = duration;
            this.timestamp = timestamp;
            this.media = media;
            this.streamInfo = streamInfo;
            this.seekable = seekable;
        }

        @Override
        public boolean isPrepared() {
            return PlaybackUtils.isLive(this);
        }

        /**
         * Shifts the target by how far the programme's start time moved between startSeek and now.
         * With streamInfo starting at 1000, the current programme at 400 and a target of 5000, the
         * result is 5000 + 1000 − 400 = 5600. If either programme is null, the target is returned
         * unchanged.
         */
        public long getAdjustedPosition(Program
                                                currentStreamInfo) {
            if (streamInfo == null || currentStreamInfo == null) {
                return position;
            } else {
                long adjusted = position
                        + streamInfo.getStartTime() - currentStreamInfo.getStartTime();
                return adjusted;
            }
        }
    }

    /**
     * Engine state as reported by getState; startOrResume and sendStateEvents branch on it.
     */
    public enum PlaybackState {
        IDLE,
        LOADING,
        PAUSED,
        PLAYING
    }


    public static class VideoFormat {
        public String aspectRatio;
        public int width;
        public int height;
        public float scale = 1.0f;

        @Override
        @NonNull
        public String toString() {
            // Example output: "ar=null scale=1.0 size=0x0" for a fresh instance.
            return "ar=" + aspectRatio + " " +
                    "scale=" + scale + " " +
                    "size=" + width + "x" + height;
        }
    }
}
