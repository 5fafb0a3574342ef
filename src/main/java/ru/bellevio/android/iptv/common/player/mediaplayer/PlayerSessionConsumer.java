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
        // Releases the surface helper, then re-registers the surface callback with the pending
        // flags. The flags are reset to 0 afterwards, so they are passed only once.
        PlayerHost playerHost = (PlayerHost) obj;
        this.player.surfaceHelper.releaseSurface();
        playerHost.addSurfaceCallback(this.player.surfaceFlags, this.player.surfaceCallback);
        this.player.surfaceFlags = 0;
    }
}
