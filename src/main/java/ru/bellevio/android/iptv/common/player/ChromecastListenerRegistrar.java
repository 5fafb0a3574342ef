package ru.bellevio.android.iptv.common.player;

import com.google.android.gms.cast.framework.media.d_2;

import ru.bellevio.android.iptv.common.chromecast.ChromecastService;

/**
 * Runnable that registers the cast callback with the Chromecast remote client, if there is one.
 */
public final class ChromecastListenerRegistrar implements Runnable {

    public final PlaybackService.CastMediaCallback owner;

    public ChromecastListenerRegistrar(PlaybackService.CastMediaCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        PlaybackService.CastMediaCallback owner = this.owner;
        d_2 client = ChromecastService.getInstance(owner.service).getRemoteClient();
        // With no remote client there is nothing to register, so the run does nothing.
        if (client != null) {
            client.k().d(owner);
        }
    }
}
