/*
 * Handler callback that claims no message by returning false, which leaves every message to the
 * handler's own handleMessage.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import android.os.Handler;
import android.os.Message;

public final class EmptyMessageCallback implements Handler.Callback {

    public static final EmptyMessageCallback INSTANCE = new EmptyMessageCallback();

    private EmptyMessageCallback() {
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

}
