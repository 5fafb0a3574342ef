package ru.bellevio.android.iptv.common.player.mediaplayer;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.PlayerHost;

class PlayerSessionConsumer implements Consumer {

    final SystemPlayer player;

    PlayerSessionConsumer(SystemPlayer player) {
        this.player = player;
    }

    @Override
    public void accept(Object obj) {
        // Releases the surface helper, then re-registers the surface callback for the pending
        // surface request. The id is reset to 0 afterwards, so it is passed only once.
        PlayerHost playerHost = (PlayerHost) obj;
        this.player.surfaceHelper.releaseSurface();
        playerHost.addSurfaceCallback(this.player.surfaceRequestId, this.player.surfaceCallback);
        this.player.surfaceRequestId = 0;
    }
}
