package ru.bellevio.android.iptv.common.player.mediaplayer;

import androidx.core.util.Consumer;

/**
 * Calls apply() on the stored panel slide controller; the argument is not used.
 */
public final class PlayerSliderConsumer implements Consumer {
    public final SystemPlayer.PanelSlideController slider;

    public PlayerSliderConsumer(SystemPlayer.PanelSlideController slider) {
        this.slider = slider;
    }

    @Override
    public final void accept(Object obj) {
        slider.apply();
    }
}
