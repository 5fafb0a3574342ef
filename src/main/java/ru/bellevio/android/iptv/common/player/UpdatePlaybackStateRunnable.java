package ru.bellevio.android.iptv.common.player;

import ru.bellevio.android.iptv.common.catchup.CatchupHelper;
import ru.bellevio.android.iptv.common.catchup.CatchupOptions;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;

/**
 * Runnable that replaces the service's current playback request with a copy carrying the given
 * catchup options.
 */
public final class UpdatePlaybackStateRunnable implements Runnable {

    public final PlaybackService.CatchupListener.OptionsObserver owner;
    public final CatchupOptions state;

    public UpdatePlaybackStateRunnable(PlaybackService.CatchupListener.OptionsObserver owner, CatchupOptions state) {
        this.owner = owner;
        this.state = state;
    }

    @Override
    public final void run() {
        PlaybackService.CatchupListener.OptionsObserver owner = this.owner;
        CatchupOptions state = this.state;
        // Whether Chromecast is connected is read at run time, so the catchup request fits the
        // current output. The 0 offset starts the catchup from its beginning.
        boolean connected = ChromecastService.getInstance(owner.parent.service).isConnected();
        PlaybackService service = owner.parent.service;
        service.setPlaybackRequest(CatchupHelper.withCatchup(service.getPlaybackRequest(), state, 0L, connected));
    }
}
