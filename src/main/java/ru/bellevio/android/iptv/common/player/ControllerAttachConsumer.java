/*
 * Consumer that takes the PlaybackService, passed as Object, and attaches the stored
 * MediaControllerFragment to it; any other argument throws ClassCastException.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

public final class ControllerAttachConsumer implements Consumer {
    public final MediaControllerFragment controller;

    public ControllerAttachConsumer(final MediaControllerFragment controller) {
        super();

        this.controller = controller;
    }

    @Override
    public final void accept(final Object o) {
        ((PlaybackService) o).attachController(controller);
    }

}
