/*
 * Drives playback on a cast receiver as a BasePlayer. Play, pause, seek and stop commands go to
 * the current session's RemoteMediaClient, playback state comes from a CastStatusTracker, and
 * position comes from a CastPlaybackPosition fed by a progress listener. onStartLoading creates
 * the tracker and schedules attachSessionListener through statsReporter.runAsync. That
 * SessionListener sets remoteMediaClient when a cast session connects and clears it on disconnect,
 * and every command runnable reads the field and does nothing while it is null. open hands the
 * channel and start params to ChromecastService.startCasting, track, volume, rate and video output
 * calls change nothing here, and release detaches both listeners.
 */
package ru.bellevio.android.iptv.common.chromecast.player;

import androidx.annotation.NonNull;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import ru.bellevio.android.iptv.common.chromecast.BaseCastListener;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.player.BasePlayer;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.PlayerStartParams;
import ru.bellevio.android.iptv.common.player.playback.VideoSettings;
import ru.bellevio.android.iptv.common.player.state.PlayerListener;
import ru.bellevio.android.iptv.common.util.async.Promise;

public class CastPlayer extends BasePlayer {

    /**
     * Set and cleared only by SessionListener; the Play, Pause, Seek and Execute runnables read it
     * and skip their command while it is null.
     */
    protected RemoteMediaClient remoteMediaClient;
    private final ChromecastService.PlaybackCallback playbackCallback;
    private final CastPlaybackPosition playbackPosition = new CastPlaybackPosition();
    private SessionListener sessionListener;
    private CastStatusTracker statusTracker;

    public CastPlayer(PlaybackService service,
                      ChromecastService.PlaybackCallback playbackCallback) {
        super(service);
        this.playbackCallback = playbackCallback;
    }

    public boolean canSeek() {
        // Reports no seeking support regardless of the media.
        return false;
    }

    @Override
    public void onStartLoading() {
        // Created before the session listener is attached, so getState can answer from it as soon
        // as loading starts.
        statusTracker = new CastStatusTracker(service, createPlayerListener());

        statsReporter.runAsync(this::attachSessionListener);
    }

    @Override
    public void release() {
        if (statusTracker != null) {
            statusTracker.release();
        }
        // The session listener is detached through runOnPlayer, and only if attachSessionListener
        // has already run.
        if (sessionListener != null) runOnPlayer(() -> sessionListener.detach());
        statsReporter.shutdown();
    }

    @Override
    protected void setPosition(long positionMs) {
        statsReporter.runAsync(new SeekRunnable(this, positionMs));
    }

    @Override
    protected Promise createAudioTrack(int trackId, int formatId) {
        return statsReporter.completed(false);
    }

    @Override
    protected Promise createSubtitleTrack(int trackId, int formatId) {
        return statsReporter.completed(false);
    }

    @Override
    public void setVideoOutput(VideoSettings.AspectRatio aspectRatio) {
    }

    @Override
    public void setVideoFormat(VideoFormat format) {
    }

    @Override
    public void setPlaybackRate(float rate) {
    }

    @Override
    public boolean setVolume(float volume) {
        return false;
    }

    @Override
    public void reset() {
        setVolume(-0.01f);
    }

    @Override
    protected void play() {
        statsReporter.runAsync(new PlayRunnable(this));
    }

    @Override
    public void releaseService() {
        setVolume(0.01f);
    }

    @Override
    protected void pause() {
        statsReporter.runAsync(new PauseRunnable(this));
    }

    @Override
    public void open(PlayerStartParams params) {
        playbackPosition.reset();

        statsReporter.runAsync(() -> {
            ChromecastService.getInstance(context).startCasting(
                    context,
                    service.getCurrentChannel(),
                    params,
                    playbackCallback,
                    getEventDispatcher());
            // Once casting has started, the video output is set to hardware decoding through
            // HardwareVideoConsumer, which matches getVideoOutput.
            runOnService(HardwareVideoConsumer.INSTANCE);
        });
    }

    @Override
    public void execute(@NonNull Runnable runnable) {
        // Position is cleared before the stop so the old media's progress isn't reported during
        // the switch.
        playbackPosition.reset();
        statsReporter.runAsync(new ExecuteRunnable(this, runnable));
    }

    protected PlayerListener createPlayerListener() {
        return getEventDispatcher();
    }

    protected final boolean hasRemoteClient() {
        return remoteMediaClient != null;
    }

    @Override
    public Promise getTrackInfo() {
        return statsReporter.completed(new ChannelList());
    }

    @Override
    public VideoSettings.Codec getVideoOutput() {
        return VideoSettings.Codec.HARDWARE;
    }

    public void attachSessionListener() {
        sessionListener = new SessionListener();
        ChromecastService.getInstance(context).addListener(sessionListener, true);
    }

    protected void onRemoteStatusChanged() {}

    @Override
    protected ru.bellevio.android.iptv.common.player.control.PlaybackState getCurrentPosition() {
        return playbackPosition;
    }

    @Override
    public Promise getTracks() {
        return statsReporter.completed(new ChannelList());
    }

    @NonNull
    @Override
    public PlaybackState getState() {
        // IDLE is the answer before onStartLoading and for any state not listed, including the
        // tracker's initial -1 and the receiver's idle state.
        PlaybackState state = PlaybackState.IDLE;

        if (statusTracker == null) return state;

        switch (statusTracker.getLastState()) {
            case MediaStatus.PLAYER_STATE_PAUSED:
                state = PlaybackState.PAUSED;
                break;
            case MediaStatus.PLAYER_STATE_LOADING:
            case MediaStatus.PLAYER_STATE_BUFFERING:
                state = PlaybackState.LOADING;
                break;
            case MediaStatus.PLAYER_STATE_PLAYING:
                state = PlaybackState.PLAYING;
        }

        return state;
    }

    @Override
    protected boolean isSeekBlocked(SeekPosition seekPosition) {
        // Blocks a seek whose target equals the duration; for example, a position of 60000 with a
        // duration of 60000 is blocked, while 59999 is not.
        return seekPosition.getPosition() == seekPosition.getDuration();
    }

    /**
     * Binds the player to whichever cast session is connected, keeping remoteMediaClient, the
     * status callback and the progress listener in step.
     */
    private class SessionListener extends BaseCastListener {

        private RemoteMediaClient.Callback mediaCallback = new RemoteMediaClient.Callback() {
            @Override
            public void onStatusUpdated() {
                onRemoteStatusChanged();
            }
        };

        private void clearSession() {
            if (remoteMediaClient != null) {
                remoteMediaClient.unregisterCallback(mediaCallback);
                remoteMediaClient.removeProgressListener(playbackPosition);
                playbackPosition.reset();
            }
        }

        @Override
        protected void onSessionConnected(Session session) {
            if (session instanceof CastSession) {
                // The newest session's client replaces the field; a session that isn't a
                // CastSession leaves the field unchanged.
                remoteMediaClient = ((CastSession) session).getRemoteMediaClient();
                remoteMediaClient.registerCallback(mediaCallback);
                // progress updates every 500 ms
                remoteMediaClient.addProgressListener(playbackPosition, 500L);
                // Fires the status hook at once, so subclasses see the current receiver state
                // without waiting for the first update.
                mediaCallback.onStatusUpdated();
            }
        }

        @Override
        protected void onSessionDisconnected() {
            clearSession();
            // Cleared only after clearSession, so that clearSession can still reach the old client
            // to unregister from it.
            remoteMediaClient = null;
        }

        public void detach() {
            // Unlike onSessionDisconnected, this leaves remoteMediaClient set after unregistering
            // from it.
            ChromecastService.getInstance(context).removeListener(this);
            clearSession();
        }
    }
}
