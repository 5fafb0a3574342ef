package ru.bellevio.android.iptv.common.player;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import ru.bellevio.android.iptv.common.chromecast.ChromecastService;

/**
 * Runnable that unregisters the cast callback with the Chromecast remote client, if there is one.
 */
public final class ChromecastListenerRegistrar implements Runnable {

    public final PlaybackService.CastMediaCallback owner;

    public ChromecastListenerRegistrar(PlaybackService.CastMediaCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        RemoteMediaClient client = ChromecastService.getInstance(owner.service).getRemoteMediaClient();
        // With no remote client there is nothing to unregister, so the run does nothing.
        if (client != null) {
            client.unregisterCallback(owner);
        }
    }
}
