/* Stand-in for Google's Cast SDK (not served by any registry here): the receiver's player. A load opens the content URL;
 * a URL that can be read plays, one that cannot leaves the player IDLE with IDLE_REASON_ERROR. Play,
 * pause, seek and stop change the state; callbacks and progress listeners hear of it on the main thread. */
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * No method here checks its thread, whereas the Cast SDK's RemoteMediaClient throws
 * IllegalStateException when called off the main thread.
 */
public class RemoteMediaClient {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Callback> callbacks = new ArrayList<>();
    private final Map<ProgressListener, Long> progressListeners = new HashMap<>();
    private MediaInfo mediaInfo;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private int idleReason = MediaStatus.IDLE_REASON_NONE;
    private long position;
    private long playingSince;

    public abstract static class Callback {
        public void onStatusUpdated() { }

        public void onMetadataUpdated() { }
    }

    public interface ProgressListener {
        void onProgressUpdated(long progressMs, long durationMs);
    }

    public interface MediaChannelResult extends Result {
    }

    public void registerCallback(Callback callback) { callbacks.add(callback); }

    public void unregisterCallback(Callback callback) { callbacks.remove(callback); }

    public boolean addProgressListener(ProgressListener listener, long periodMs) {
        boolean first = progressListeners.isEmpty();
        progressListeners.put(listener, periodMs);
        if (first) handler.post(this::tick);
        return true;
    }

    public void removeProgressListener(ProgressListener listener) { progressListeners.remove(listener); }

    public synchronized MediaInfo getMediaInfo() { return mediaInfo; }

    public synchronized MediaStatus getMediaStatus() {
        return mediaInfo == null ? null : new MediaStatus(playerState, idleReason);
    }

    public synchronized int getPlayerState() { return playerState; }

    public synchronized int getIdleReason() { return idleReason; }

    public synchronized boolean isPlaying() { return playerState == MediaStatus.PLAYER_STATE_PLAYING; }

    public synchronized long getApproximateStreamPosition() {
        return isPlaying() ? position + SystemClock.elapsedRealtime() - playingSince : position;
    }

    public PendingResult<MediaChannelResult> load(MediaInfo info, MediaLoadOptions options) {
        Done result = new Done();
        synchronized (this) {
            mediaInfo = info;
            position = options.getPlayPosition();
            playerState = MediaStatus.PLAYER_STATE_LOADING;
        }
        statusChanged(true);
        new Thread(() -> {
            boolean readable;
            try (InputStream in = new URL(info.getContentId()).openStream()) {
                readable = in.read() != -1;
            } catch (Exception e) {
                readable = false;
            }
            synchronized (this) {
                if (readable) {
                    playingSince = SystemClock.elapsedRealtime();
                    playerState = options.getAutoplay() ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED;
                    idleReason = MediaStatus.IDLE_REASON_NONE;
                } else {
                    playerState = MediaStatus.PLAYER_STATE_IDLE;
                    idleReason = MediaStatus.IDLE_REASON_ERROR;
                }
            }
            statusChanged(false);
            result.finish(new Status(readable ? 0 : 2100));
        }, "cast-receiver").start();
        return result;
    }

    public PendingResult<MediaChannelResult> play() {
        return change(() -> {
            if (playerState == MediaStatus.PLAYER_STATE_PAUSED) {
                playingSince = SystemClock.elapsedRealtime();
                playerState = MediaStatus.PLAYER_STATE_PLAYING;
            }
        });
    }

    public PendingResult<MediaChannelResult> pause() {
        return change(() -> {
            if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
                position = getApproximateStreamPosition();
                playerState = MediaStatus.PLAYER_STATE_PAUSED;
            }
        });
    }

    public PendingResult<MediaChannelResult> seek(long positionMs) {
        return change(() -> {
            position = positionMs;
            playingSince = SystemClock.elapsedRealtime();
        });
    }

    public PendingResult<MediaChannelResult> stop() {
        return change(() -> {
            position = 0;
            playerState = MediaStatus.PLAYER_STATE_IDLE;
            idleReason = MediaStatus.IDLE_REASON_CANCELED;
        });
    }

    /** The receiver plays no sound, so there is nothing to mute: the request only completes. */
    public PendingResult<MediaChannelResult> setStreamMute(boolean muted) {
        return change(() -> { });
    }

    /** The receiver plays one item, so there is nothing to repeat: the request only completes. */
    public PendingResult<MediaChannelResult> queueSetRepeatMode(int repeatMode, JSONObject customData) {
        return change(() -> { });
    }

    private PendingResult<MediaChannelResult> change(Runnable change) {
        Done result = new Done();
        synchronized (this) {
            change.run();
        }
        statusChanged(false);
        result.finish(Status.RESULT_SUCCESS);
        return result;
    }

    private void statusChanged(boolean metadata) {
        handler.post(() -> {
            for (Callback callback : new ArrayList<>(callbacks)) {
                if (metadata) callback.onMetadataUpdated();
                callback.onStatusUpdated();
            }
        });
    }

    private void tick() {
        if (progressListeners.isEmpty()) return;
        long period = Long.MAX_VALUE;
        for (Map.Entry<ProgressListener, Long> entry : new ArrayList<>(progressListeners.entrySet())) {
            // The duration is always passed as 0, whereas the Cast SDK passes the stream's
            // duration.
            entry.getKey().onProgressUpdated(getApproximateStreamPosition(), 0);
            period = Math.min(period, entry.getValue());
        }
        handler.postDelayed(this::tick, period);
    }

    /** A request's result, handed to its callback on the main thread once known. */
    private class Done extends PendingResult<MediaChannelResult> {
        private MediaChannelResult result;
        private ResultCallback<? super MediaChannelResult> callback;

        synchronized void finish(Status status) {
            result = () -> status;
            deliver();
        }

        private synchronized void deliver() {
            if (result != null && callback != null) {
                ResultCallback<? super MediaChannelResult> c = callback;
                MediaChannelResult r = result;
                callback = null;
                handler.post(() -> c.onResult(r));
            }
        }

        /**
         * This returns at once, null if the result is not yet known, whereas the Cast SDK's await
         * blocks until the result is ready.
         */
        @Override
        public synchronized MediaChannelResult await() { return result; }

        /**
         * The timeout is ignored, and the call returns at once as the plain await does.
         */
        @Override
        public MediaChannelResult await(long time, TimeUnit unit) { return await(); }

        /**
         * Cancel does nothing and isCanceled stays false, so a callback still runs, whereas in the
         * Cast SDK the callback of a canceled result is never called.
         */
        @Override
        public void cancel() { }

        @Override
        public boolean isCanceled() { return false; }

        @Override
        public synchronized void setResultCallback(ResultCallback<? super MediaChannelResult> callback) {
            this.callback = callback;
            deliver();
        }

        @Override
        public void setResultCallback(ResultCallback<? super MediaChannelResult> callback, long time, TimeUnit unit) {
            setResultCallback(callback);
        }
    }
}
