package ru.bellevio.android.iptv.common.chromecast;

import android.content.Context;

import androidx.core.util.Consumer;

import com.google.android.gms.cast.framework.b_2;
import com.google.android.gms.cast.framework.c_2;
import com.google.android.gms.cast.framework.g_2;
import com.google.android.gms.cast.framework.h;
import com.google.android.gms.cast.framework.media.d_2;

import ru.bellevio.android.iptv.common.player.PlaybackPreferences;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.playback.PlayerRequest;

/**
 * Reports the playback request of the current cast session to the consumer, or null when the session is gone.
 */
public class CastStateNotifier extends BaseCastListener {

    private final Context context;
    private final Consumer<PlayerRequest> consumer;
    private boolean attached;
    /**
     * Called on remote media updates; each one re-sends the current request to the consumer.
     */
    private d_2.a mediaCallback = new d_2.a() {
        @Override
        public void a() {
            notifyPlayback();
        }
    };

    CastStateNotifier(final Context context, final Consumer<PlayerRequest> consumer) {
        this.context = context;
        this.consumer = consumer;
    }

    private void notifyPlayback() {
        // When no playback service exists the consumer is not called at all.
        PlaybackService playback = PlaybackPreferences.getService();

        if (playback != null) {
            PlayerRequest request = ChromecastService.getInstance(playback).resolveStartInfo(playback.getCurrentChannel()).request;
            consumer.accept(request);
        }
    }

    private c_2 getCastSession() {
        // Either the manager or its current session may be missing, and both cases yield null.
        h mgr = b_2.e(context).c();
        return mgr != null ? mgr.c() : null;
    }

    private void clearSession() {
        // Without an attached media callback the consumer is not told about the loss.
        if (!attached) {
            return;
        }
        c_2 session = getCastSession();
        if (session != null) {
            d_2 remote = session.q();
            if (remote != null) {
                remote.K(mediaCallback);
                // attached stays true when the session or its remote client is already gone, so a
                // later call tries again; the consumer is told null either way.
                attached = false;
            }
        }
        consumer.accept(null);
    }

    @Override
    protected void onSessionConnected(g_2 session) {
        c_2 castSession = getCastSession();

        if (castSession != null) {
            d_2 remote = castSession.q();

            if (remote != null) {
                // The flag keeps a repeated connect or resume from registering the same callback
                // twice.
                if (!attached) {
                    remote.B(mediaCallback);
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
