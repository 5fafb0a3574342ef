/*
 * Tracks the current cast session's remote media client and turns its metadata updates into
 * PlaybackRequest values for a consumer. When a session connects, it registers a metadata callback
 * once, guarded by attached, and reports right away. When the session drops or detach is called,
 * it unregisters that callback and reports null. ChromecastService resolves the request from the
 * playback service's current channel, so nothing is reported while no PlaybackService is running.
 */
package ru.bellevio.android.iptv.common.chromecast;

import android.content.Context;

import androidx.core.util.Consumer;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import ru.bellevio.android.iptv.common.player.PlaybackPreferences;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.playback.PlaybackRequest;

/**
 * Reports the playback request of the current cast session to the consumer, or null when the session is gone.
 */
public class CastStateNotifier extends BaseCastListener {

    private final Context context;
    private final Consumer<PlaybackRequest> consumer;
    /**
     * True while mediaCallback is registered; it limits registration to once per connection and
     * makes clearSession a no-op when nothing is attached.
     */
    private boolean attached;
    private RemoteMediaClient.Callback mediaCallback = new RemoteMediaClient.Callback() {
        @Override
        public void onMetadataUpdated() {
            notifyPlayback();
        }
    };

    CastStateNotifier(final Context context, final Consumer<PlaybackRequest> consumer) {
        this.context = context;
        this.consumer = consumer;
    }

    private void notifyPlayback() {
        PlaybackService playback = PlaybackPreferences.getService();

        if (playback != null) {
            // Only the source field of the resolved start info reaches the consumer.
            PlaybackRequest request = ChromecastService.getInstance(playback).resolveStartInfo(playback.getCurrentChannel()).source;
            consumer.accept(request);
        }
    }

    private CastSession getCastSession() {
        SessionManager mgr = CastContext.getSharedInstance(context).getSessionManager();
        // Null when the session manager is missing or no cast session is current.
        return mgr != null ? mgr.getCurrentCastSession() : null;
    }

    private void clearSession() {
        // Repeated disconnect callbacks, or a detach after a disconnect, therefore report null
        // only once.
        if (!attached) {
            return;
        }
        CastSession session = getCastSession();
        if (session != null) {
            RemoteMediaClient remote = session.getRemoteMediaClient();
            if (remote != null) {
                remote.unregisterCallback(mediaCallback);
            }
        }
        // A session that is already gone takes its client with it, so the next session's client
        // gets the callback anew; the consumer is told null either way.
        attached = false;
        consumer.accept(null);
    }

    @Override
    protected void onSessionConnected(Session session) {
        CastSession castSession = getCastSession();

        if (castSession != null) {
            RemoteMediaClient remote = castSession.getRemoteMediaClient();

            if (remote != null) {
                if (!attached) {
                    remote.registerCallback(mediaCallback);
                    attached = true;
                }
                notifyPlayback();
            }
        }
    }

    @Override
    protected void onSessionDisconnected() {
        clearSession();
    }

    public void detach() {
        clearSession();
    }
}
