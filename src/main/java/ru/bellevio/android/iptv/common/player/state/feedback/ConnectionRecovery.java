/*
 * Sits between the player and the PlayerStateDispatcher and turns failures into reconnect
 * attempts. An event counts as a failure when the message provider returns a non-null message for
 * it while a restore is under way or the restore-connection setting is on; such events are not
 * forwarded, and Buffering, or Error once retries run out, is dispatched instead. Retries and a
 * failure timeout run as Handler messages on the service's background looper, sharing the retry
 * counter and the restoring flag with onEvent.
 */
package ru.bellevio.android.iptv.common.player.state.feedback;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.bellevio.android.iptv.common.analytics.EventTracker;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.playback.PlaybackRequest;
import ru.bellevio.android.iptv.common.player.state.PlayerEvent;
import ru.bellevio.android.iptv.common.player.state.PlayerListener;
import ru.bellevio.android.iptv.common.player.state.PlayerStateDispatcher;
import ru.bellevio.android.iptv.common.util.HandlerFactory;
import ru.bellevio.android.iptv.common.util.AppSettings;

/**
 * Implements retries and restoring of the connection when a status message
 * is provided for a player event.
 */
public class ConnectionRecovery implements PlayerListener, RecoveryHost {

    private static final String tag = ConnectionRecovery.class.getSimpleName();
    /**
     * Atomic because the handler on the background looper reads it as well as onEvent.
     */
    private final AtomicBoolean restoring = new AtomicBoolean();
    private final PlaybackService service;
    private final PlayerStateDispatcher dispatcher;
    private final int maxRetries;
    private final StatusMessageProvider messageProvider;

    /**
     * Counts down from maxRetries; equal to maxRetries means no retry has started since the last
     * reset.
     */
    private int retriesLeft;
    private final AppSettings preferences;
    private final EventTracker analytics;

    public ConnectionRecovery(@NonNull PlaybackService service, @NonNull PlayerStateDispatcher dispatcher,
                              int maxRetries, @NonNull AppSettings preferences,
                              @NonNull EventTracker analytics,
                              @NonNull HandlerFactory handlerFactory,
                              @NonNull StatusMessageProvider messageProvider) {
        this.service = service;
        this.dispatcher = dispatcher;
        this.maxRetries = maxRetries;
        retriesLeft = maxRetries;
        this.messageProvider = messageProvider;
        this.preferences = preferences;
        this.analytics = analytics;

        handler = handlerFactory.createHandler(
                PlaybackService.getBackgroundLooper(),
                new RecoveryMessageHandler());
    }

    /**
     * Returns to the no-failure baseline and cancels pending retry and timeout messages so a stale
     * one cannot fire after success or a media change.
     */
    private void resetRetries() {
        retriesLeft = maxRetries;
        playing = false;
        setRestoring(false);
        handler.removeMessages(MSG_FORCE_FAILURE);
        handler.removeMessages(MSG_RETRY);
    }

    private void retryPlayback() {
        final Bundle data = new Bundle();
        // Attempt number: after the first decrement in scheduleRetry, maxRetries 3 and retriesLeft
        // 2 log try 1.
        data.putInt("try", maxRetries - retriesLeft);
        data.putString("state", "in progress");
        analytics.trackEventWithData("restore_connection", data);

        final PlaybackRequest channel = service.getCurrentChannel();
        if (channel != null) {
            setRestoring(true);
            service.updateStartParams();
            service.startChannelWith(channel, false, null);
        }
    }

    /**
     * The Error goes straight to the dispatcher, not through onEvent, so it is not checked for
     * recovery again.
     */
    private void failRestore() {
        resetRetries();
        dispatcher.dispatch(PlayerEvent.Error);
        service.reloadPlayer();

        final Bundle data = new Bundle();
        data.putString("state", "failed");
        analytics.trackEventWithData("restore_connection", data);
    }

    private void setRestoring(boolean restoring) {
        this.restoring.set(restoring);
    }

    private void scheduleRetry() {
        final PlaybackRequest channel = service.getCurrentChannel();
        if (channel != null) {
            setRestoring(true);

            // Post-decrement compares the old count: the first failure retries at once and arms a
            // 100-second timeout, later failures queue a retry 2 seconds out.
            if (retriesLeft-- == maxRetries) {
                retryPlayback();

                // On the first retry cancel any existing failure timeout and schedule a new one.
                handler.removeMessages(MSG_FORCE_FAILURE);
                Message forceFailureMsg = handler.obtainMessage(MSG_FORCE_FAILURE, channel);
                handler.sendMessageDelayed(forceFailureMsg, 100000L);
            } else {
                // Schedule next retry.
                handler.sendEmptyMessageDelayed(MSG_RETRY, 2000L);
            }

            // Reported as Buffering so listeners show loading instead of the failure; skipped
            // entirely when there is no channel.
            dispatcher.dispatch(PlayerEvent.Buffering);
        }
    }

    //------------------------------------------------------------------
    // The handler mechanism.
    // Runs delayed retries and the failure timeout.
    //------------------------------------------------------------------
    private final static int MSG_FORCE_FAILURE = 4;
    private final static int MSG_RETRY = 5;

    private final Handler handler;
    private boolean playing;

    private class RecoveryMessageHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MSG_RETRY:
                {
                    // A reset since this retry was queued clears restoring, which cancels the
                    // retry.
                    if (restoring.get()) {
                        retryPlayback();
                    }
                    return true;
                }
                case MSG_FORCE_FAILURE:
                {
                    // Still restoring when the timeout fires means no retry reached playback, so
                    // the restore fails.
                    if (restoring.get()) {
                        failRestore();
                    } else {
                        handler.removeMessages(MSG_FORCE_FAILURE);
                    }
                    return true;
                }
                default:
                    return false;
            }
        }
    }
    //------------------------------------------------------------------

    public void reset() {
        resetRetries();
    }

    @Deprecated
    public void restartPlayback(PlaybackRequest playbackRequest) {
        setRestoring(true);
        service.updateStartParams();
        service.startChannelWith(playbackRequest, false, null);
    }

    public final boolean isPlaying() {
        return playing;
    }

    private static final Set<PlayerEvent> IGNORED_EVENTS = new HashSet<>(Arrays.asList(
            PlayerEvent.Opening,
            PlayerEvent.Paused,
            PlayerEvent.Stopped,
            PlayerEvent.MediaChanged,
            PlayerEvent.SeekableChanged,
            PlayerEvent.LengthChanged,
            PlayerEvent.VisualStarted
    ));

    @Override
    public void onEvent(PlayerEvent playerEvent) {
        switch (playerEvent) {
            // Read by EndReachedMessage through isPlaying.
            case VisualPlaying:
                playing = true;
                break;
            case MediaChanged:
                playing = false;
                resetRetries();
                break;
        }

        if ((restoring.get() || preferences.isRestoreConnectionEnabled())
            && messageProvider.getMessage(playerEvent, this) != null) {
            // Example with maxRetries 3: retriesLeft 3, 2 and 1 schedule a retry and 0 fails, so
            // three retries precede failure; with maxRetries 0, one retry runs and the next
            // failure, at -1, fails.
            if (retriesLeft != maxRetries && (retriesLeft <= 0 || retriesLeft >= maxRetries)) {
                //Failed
                failRestore();
            } else {
                scheduleRetry();
            }
        } else {
            if (restoring.get()) {
                // Any of these ends the restore, resets the counters and logs state success.
                if (playerEvent == PlayerEvent.Playing
                        || playerEvent == PlayerEvent.VisualStarted
                        || playerEvent == PlayerEvent.VisualPlaying
                        || playerEvent == PlayerEvent.Error) {
                    resetRetries();

                    final Bundle data = new Bundle();
                    data.putString("state", "success");
                    analytics.trackEventWithData("restore_connection", data);
                }

                // While restoring, these transitional events are swallowed so they do not override
                // the Buffering state; VisualStarted both ends the restore above and is swallowed
                // here.
                if (IGNORED_EVENTS.contains(playerEvent)) {
                    return;
                }
            }

            dispatcher.dispatch(playerEvent);
        }
    }

    @Deprecated
    public void startRestoring() {
        setRestoring(true);
    }

    @Deprecated
    public void onBuffering(int percent) {
        // Treats a buffering report as a failure and runs the same retry path.
        scheduleRetry();
    }
}
