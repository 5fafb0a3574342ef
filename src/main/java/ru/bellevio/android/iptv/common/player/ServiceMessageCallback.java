/*
 * Handler callback that forwards every message to the service's handleMessage.
 */
package ru.bellevio.android.iptv.common.player;

import android.os.Handler;
import android.os.Message;

public final class ServiceMessageCallback implements Handler.Callback {
    public final PlaybackService service;

    public ServiceMessageCallback(final PlaybackService service) {
        super();
        this.service = service;
    }

    @Override
    public final boolean handleMessage(final Message message) {
        service.handleMessage(message);
        // Returning true marks the message as handled, so the Handler's own handleMessage is
        // skipped.
        return true;
    }

}
