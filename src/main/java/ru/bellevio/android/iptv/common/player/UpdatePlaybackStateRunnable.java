/*
 * Runnable that asks CatchupHelper for an archive source built from the service's current channel,
 * the stored catchup options, a 0L argument and whether Chromecast is connected, then selects that
 * source on the service.
 */
package ru.bellevio.android.iptv.common.player;

import ru.bellevio.android.iptv.common.catchup.CatchupHelper;
import ru.bellevio.android.iptv.common.catchup.CatchupOptions;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;

public final class UpdatePlaybackStateRunnable implements Runnable {

    public final PlaybackService service;
    public final CatchupOptions state;

    public UpdatePlaybackStateRunnable(PlaybackService service, CatchupOptions state) {
        this.service = service;
        this.state = state;
    }

    @Override
    public final void run() {
        boolean connected = ChromecastService.getInstance(service).isConnected();
        service.selectChannel(CatchupHelper.createArchiveSource(service.getCurrentChannel(), state, 0L, connected));
    }
}
