/*
 * Singleton Handler callback used by PlayerHandler, which stores the task to run as a Runnable in
 * each message's obj.
 */
package ru.bellevio.android.iptv.common.player.control;

import android.os.Handler;
import android.os.Message;

/**
 * Runs the {@link Runnable} carried by each {@link Message}.
 */
public final class RunnableMessageCallback implements Handler.Callback {

    public static final RunnableMessageCallback INSTANCE = new RunnableMessageCallback();

    private RunnableMessageCallback() {
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Precondition: obj must be a Runnable; any other payload fails this cast.
        Runnable runnable = (Runnable) msg.obj;
        runnable.run();
        // Returning true marks the message handled, so the Handler's own handleMessage is skipped.
        return true;
    }
}
