/*
 * Ignores its argument and refreshes the service's attached media controller; nothing happens when
 * no controller is attached.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

public final class ServiceRefreshConsumer implements Consumer {
    public final PlaybackService.ScreenReceiver owner;

    public ServiceRefreshConsumer(final PlaybackService.ScreenReceiver owner) {
        super();

        this.owner = owner;
    }

    @Override
    public final void accept(final Object o) {
        MediaControllerFragment controller = owner.service.controller;
        if (controller != null) controller.refresh();
    }

}
