package ru.bellevio.android.iptv.common.player.mediaplayer;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.PlayerHost;

/**
 * Calls apply() on the stored panel slide controller. The argument must be a PlayerHost, or the
 * cast throws.
 */
public final class PlayerSliderConsumer implements Consumer {
    public final SystemPlayer.PanelSlideController slider;

    public PlayerSliderConsumer(SystemPlayer.PanelSlideController panelSlideController) {
        this.slider = panelSlideController;
    }

    @Override
    public final void accept(Object obj) {
        SystemPlayer.PanelSlideController controller = this.slider;
        PlayerHost playerHost = (PlayerHost) obj;
        controller.apply();
    }
}
