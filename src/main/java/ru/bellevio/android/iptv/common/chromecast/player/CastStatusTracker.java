/*
 * Turns the receiver's player state into PlayerEvent sequences for a PlayerListener. The
 * constructor registers a session listener with ChromecastService through
 * playbackService.runOnActivity. When a cast session connects, that listener attaches
 * mediaCallback to the session's RemoteMediaClient and runs it once. Each status update compares
 * the new state with lastState and sends the resulting events through a PlayerStateDispatcher, and
 * lastState also answers getState in CastPlayer. release unregisters both the callback and the
 * session listener through the same runOnActivity path.
 */
package ru.bellevio.android.iptv.common.chromecast.player;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import ru.bellevio.android.iptv.common.chromecast.BaseCastListener;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.state.PlayerEvent;
import ru.bellevio.android.iptv.common.player.state.PlayerListener;
import ru.bellevio.android.iptv.common.player.state.PlayerStateDispatcher;

/**
 * Listens state changes sent by global chromecast service and dispatch them to player listeners.
 */
public class CastStatusTracker {

    // -1 until the first status update arrives
    private int lastState = -1;

    private final PlaybackService playbackService;
    private final ChromecastService castService;
    private final PlayerStateDispatcher dispatcher;
    /**
     * Client of the connected session, or null; the session listener and mediaCallback share it.
     */
    private RemoteMediaClient remoteMediaClient;
    private final SessionManagerListener<Session> sessionListener = new BaseCastListener() {

        @Override
        protected void onSessionConnected(Session session) {
            if (session instanceof CastSession) {
                remoteMediaClient = ((CastSession) session).getRemoteMediaClient();
                remoteMediaClient.registerCallback(mediaCallback);
                // Reports the current state at once, so a session joined mid-playback gets its
                // events without waiting for a change.
                mediaCallback.onStatusUpdated();
            }
        }

        @Override
        protected void onSessionDisconnected() {
            if (remoteMediaClient != null) {
                remoteMediaClient.unregisterCallback(mediaCallback);
                remoteMediaClient = null;
            }
        }
    };
    private final RemoteMediaClient.Callback mediaCallback = new RemoteMediaClient.Callback() {

        // True until the first PLAYING after creation or after any IDLE, so VisualStarted fires
        // once per playback run.
        private boolean visualStartPending = true;

        @Override
        public void onStatusUpdated() {
            int state;

            // A missing client or a missing status counts as idle.
            if (remoteMediaClient == null || remoteMediaClient.getMediaStatus() == null) {
                state = MediaStatus.PLAYER_STATE_IDLE;
            } else {
                state = remoteMediaClient.getMediaStatus().getPlayerState();
            }

            int oldState = lastState;
            lastState = state;

            switch (state) {
                case MediaStatus.PLAYER_STATE_IDLE:
                    visualStartPending = true;
                    // Skipped for the very first status, when lastState is still -1, so an idle
                    // receiver at connect time sends no Stopped. Later, PLAYING followed by IDLE
                    // with reason FINISHED sends EndReached then Stopped, reason ERROR sends Error
                    // then Stopped, and other reasons send only Stopped.
                    if (oldState != -1) {
                        if (remoteMediaClient != null) {
                            switch (remoteMediaClient.getIdleReason()) {
                                case MediaStatus.IDLE_REASON_FINISHED:
                                    dispatcher.dispatch(PlayerEvent.EndReached);
                                    break;
                                case MediaStatus.IDLE_REASON_ERROR:
                                    dispatcher.dispatch(PlayerEvent.Error);
                                    break;
                            }
                        }
                        dispatcher.dispatch(PlayerEvent.Stopped);
                    }
                    break;
                case MediaStatus.PLAYER_STATE_BUFFERING:
                case MediaStatus.PLAYER_STATE_LOADING:
                    dispatcher.dispatch(PlayerEvent.Buffering);
                    break;
                case MediaStatus.PLAYER_STATE_PLAYING:
                    // The output, seekable and length events are sent only on entry into PLAYING;
                    // for example, PAUSED to PLAYING sends them, but a repeated PLAYING update
                    // sends only Playing and VisualPlaying.
                    if (oldState != MediaStatus.PLAYER_STATE_PLAYING) {
                        dispatcher.dispatch(PlayerEvent.AudioOutputAttached);
                        dispatcher.dispatch(PlayerEvent.SubtitleOutputAttached);
                        dispatcher.dispatch(PlayerEvent.SeekableChanged);
                        dispatcher.dispatch(PlayerEvent.LengthChanged);
                    }
                    dispatcher.dispatch(PlayerEvent.Playing);
                    if (visualStartPending) {
                        visualStartPending = false;
                        dispatcher.dispatch(PlayerEvent.VisualStarted);
                    }
                    dispatcher.dispatch(PlayerEvent.VisualPlaying);
                    break;
                case MediaStatus.PLAYER_STATE_PAUSED:
                    dispatcher.dispatch(PlayerEvent.Paused);
                    break;
            }
        }
    };

    CastStatusTracker(PlaybackService playbackService, PlayerListener player) {
        castService = ChromecastService.getInstance(playbackService);
        this.playbackService = playbackService;

        dispatcher = new PlayerStateDispatcher(player);
        // Registration goes through runOnActivity, as does removal in release.
        playbackService.runOnActivity(() -> castService.addListener(sessionListener, true));
    }

    public void release() {
        playbackService.runOnActivity(() -> {
            if (remoteMediaClient != null)
                remoteMediaClient.unregisterCallback(mediaCallback);
            castService.removeListener(sessionListener);
        });
    }

    public int getLastState() {
        return lastState;
    }

}
