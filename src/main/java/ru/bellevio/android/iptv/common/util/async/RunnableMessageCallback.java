/*
 * Handler callback that treats each message's obj as a Runnable and runs it on the handler's
 * thread.
 */
package ru.bellevio.android.iptv.common.util.async;

import android.os.Handler;
import android.os.Message;

/**
 * Runs runnable object.
 */
public final class RunnableMessageCallback implements Handler.Callback {

    public static final RunnableMessageCallback INSTANCE = new RunnableMessageCallback();

    private RunnableMessageCallback() {
    }

    @Override
    public final boolean handleMessage(Message msg) {
        ((Runnable) msg.obj).run();
        // Returning true marks the message handled, so the Handler's own handleMessage is skipped.
        return true;
    }
}
