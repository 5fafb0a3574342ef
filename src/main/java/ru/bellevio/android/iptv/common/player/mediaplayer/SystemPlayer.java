/*
 * Plays a request through the platform's MediaPlayer and reports each change of state to the event
 * dispatcher. open builds a new MediaPlayer, wires its listeners, asks the service for a surface
 * and starts prepareAsync; the prepared listener then decides whether playback starts. An error
 * reported by MediaPlayer, or an exception while setting the source, releases the player and runs
 * the fallback. mediaPlayer and state are shared by every method, and releasePlayer clears both,
 * so later calls find no player and return. This player does not change volume or switch tracks.
 */
package ru.bellevio.android.iptv.common.player.mediaplayer;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;

import ru.bellevio.android.iptv.common.player.BasePlayer;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.PlayerStartParams;
import ru.bellevio.android.iptv.common.player.playback.PlaybackRequest;
import ru.bellevio.android.iptv.common.player.playback.VideoSettings;
import ru.bellevio.android.iptv.common.player.state.PlayerEvent;
import ru.bellevio.android.iptv.common.util.async.Promise;

/**
 * The system's player (android.media.MediaPlayer), which decodes in hardware. When it cannot play a
 * stream it hands over to libVLC through the fallback.
 */
public class SystemPlayer extends BasePlayer {
    public static final int DEFAULT_STATE = 0;

    /**
     * Runs only after the MediaPlayer has been released, when it reports an error or its source
     * cannot be set.
     */
    private final Runnable fallbackToVlc;
    final VideoSizeListener surfaceHelper = new VideoSizeListener(this);
    /**
     * Written from the runOnService callback with the id that host.registerSurface returns.
     */
    int surfaceRequestId;
    SurfaceHolder.Callback surfaceCallback;
    private MediaPlayer mediaPlayer;
    /**
     * Volatile so that a state written in a listener callback is seen by getState and
     * getCurrentPosition on other threads.
     */
    private volatile PlaybackState state = PlaybackState.IDLE;

    public SystemPlayer(PlaybackService service, Runnable fallbackToVlc) {
        super(service);
        this.fallbackToVlc = fallbackToVlc;
    }

    @Override
    protected void open(PlayerStartParams params) {
        // With no current channel nothing is opened, and any existing player stays as it is.
        PlaybackRequest request = service.getCurrentChannel();
        if (request == null) return;
        // Only one MediaPlayer is held at a time, so the previous one is released before its
        // replacement is built.
        releasePlayer();
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        // Stays LOADING until prepared; while LOADING, getCurrentPosition reports -1 for both
        // position and duration.
        state = PlaybackState.LOADING;
        getEventDispatcher().dispatch(PlayerEvent.Opening);
        player.setOnPreparedListener(mp -> {
            if (params != null && params.startPosition > 0) mp.seekTo((int) params.startPosition);
            if (params == null || !Boolean.TRUE.equals(params.playWhenReady)) {
                play();
            } else {
                state = PlaybackState.PAUSED;
                getEventDispatcher().dispatch(PlayerEvent.Paused);
            }
            if (params != null && params.callback != null) params.callback.run();
        });
        player.setOnErrorListener((mp, what, extra) -> {
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            releasePlayer();
            fallbackToVlc.run();
            return true;
        });
        player.setOnCompletionListener(mp -> {
            // The player is kept after completion, so play or setPosition can still reach it.
            state = PlaybackState.IDLE;
            getEventDispatcher().dispatch(PlayerEvent.EndReached);
        });
        player.setOnVideoSizeChangedListener(surfaceHelper);
        player.setOnBufferingUpdateListener(BufferingListener.INSTANCE);
        // The surface arrives later through the callback; surfaceHelper gets the view for sizing
        // and the player gets its holder for output.
        runOnService(host -> surfaceRequestId = host.registerSurface(null, view -> {
            surfaceHelper.setSurface((SurfaceView) view);
            player.setDisplay(((SurfaceView) view).getHolder());
        }));
        try {
            // prepareAsync returns at once, and the prepared listener runs once the stream is
            // ready.
            player.setDataSource(context, request.getUri());
            player.prepareAsync();
        } catch (Exception e) {
            releasePlayer();
            fallbackToVlc.run();
        }
    }

    @Override
    protected void play() {
        // Reads the field once so that a release on another thread cannot null it between the
        // check and the call.
        MediaPlayer player = mediaPlayer;
        if (player == null) return;
        player.start();
        state = PlaybackState.PLAYING;
        getEventDispatcher().dispatch(PlayerEvent.Playing);
        getEventDispatcher().dispatch(PlayerEvent.VisualPlaying);
    }

    @Override
    protected void pause() {
        MediaPlayer player = mediaPlayer;
        // Pausing works only from PLAYING; in LOADING, PAUSED or IDLE nothing changes and nothing
        // is dispatched.
        if (player == null || state != PlaybackState.PLAYING) return;
        player.pause();
        state = PlaybackState.PAUSED;
        getEventDispatcher().dispatch(PlayerEvent.Paused);
    }

    @Override
    protected void execute(@NonNull Runnable action) {
        // Tears down the current player before the action runs, so the action starts with no
        // player.
        reset();
        action.run();
    }

    @Override
    public void reset() {
        // Stopped is dispatched only if a player existed, so a second reset in a row dispatches
        // nothing.
        boolean playing = mediaPlayer != null;
        releasePlayer();
        if (playing) getEventDispatcher().dispatch(PlayerEvent.Stopped);
    }

    private void releasePlayer() {
        MediaPlayer player = mediaPlayer;
        // The field is cleared before release, so other methods see null rather than a released
        // player.
        mediaPlayer = null;
        state = PlaybackState.IDLE;
        if (player != null) player.release();
    }

    @Override
    public void release() {
        releasePlayer();
        // The service session is handed over after the player is gone and before the base class
        // releases.
        runOnService(new PlayerSessionConsumer(this));
        super.release();
    }

    @Override
    protected void setPosition(long positionMs) {
        MediaPlayer player = mediaPlayer;
        // The cast to int holds positions of up to Integer.MAX_VALUE milliseconds.
        if (player != null) player.seekTo((int) positionMs);
    }

    @Override
    public boolean setVolume(float change) {
        // Returning false tells the caller that this player did not change the volume.
        return false;
    }

    @Override
    protected Promise createAudioTrack(int trackType, int audioTrack) {
        // Completes at once with FALSE because this player does not switch audio tracks.
        return statsReporter.completed(Boolean.FALSE);
    }

    @Override
    protected Promise createSubtitleTrack(int trackType, int subtitleTrack) {
        return statsReporter.completed(Boolean.FALSE);
    }

    @Override
    public void setPlaybackRate(float rate) {
        surfaceHelper.setZoom(rate);
    }

    @Override
    public void setVideoFormat(VideoFormat videoFormat) {
    }

    @Override
    protected ru.bellevio.android.iptv.common.player.control.PlaybackState getCurrentPosition() {
        MediaPlayer player = mediaPlayer;
        // Either value is -1 when there is no player or it is still loading; after prepare, both
        // come straight from MediaPlayer.
        long position = player != null && state != PlaybackState.LOADING ? player.getCurrentPosition() : -1;
        long duration = player != null && state != PlaybackState.LOADING ? player.getDuration() : -1;
        return new ru.bellevio.android.iptv.common.player.control.PlaybackState() {
            @Override
            public long getPosition() { return position; }

            @Override
            public long getDuration() { return duration; }

            @Override
            public boolean isPrepared() { return ru.bellevio.android.iptv.common.player.control.PlaybackUtils.isLive(this); }
        };
    }

    @Override
    public Promise getTrackInfo() {
        // Always an empty list, because this player exposes no track information.
        return statsReporter.completed(new ChannelList());
    }

    @Override
    public Promise getTracks() {
        return statsReporter.completed(new ChannelList());
    }

    @Override
    public VideoSettings.Codec getVideoOutput() {
        return VideoSettings.Codec.HARDWARE;
    }

    @Override
    public void setVideoOutput(VideoSettings.AspectRatio aspectRatio) {
        // The aspect mode is applied by surfaceHelper to the surface view, not by MediaPlayer.
        surfaceHelper.setAspectMode(aspectRatio);
    }

    @Override
    public PlaybackState getState() {
        return state;
    }

    /** Slides the player's panels in or out. */
    public interface PanelSlideController {
        void apply();
    }
}
