/*
 * Shared Handler.Callback. Returning true marks each message handled, so the Handler's own
 * handleMessage is skipped. An obj that is not a Runnable throws ClassCastException.
 */
package ru.bellevio.android.iptv.common.tvg;

import android.os.Handler;
import android.os.Message;

/**
 * Runs the Runnable carried in a message's obj
 */
public final class MessageDispatcher implements Handler.Callback {
    final public static MessageDispatcher INSTANCE = new MessageDispatcher();

    private MessageDispatcher() {
    }

    @Override
    public final boolean handleMessage(final Message msg) {
        ((Runnable) msg.obj).run();
        return true;
    }
}
