/*
 * Executor that sends each runnable as a message to a looper's handler, all tagged with one id so
 * pending ones can be dropped together.
 */
package ru.bellevio.android.iptv.common.util.async;

import android.os.Handler;
import android.os.Looper;

/**
 * Manages runnables using handler.
 */
public class HandlerTaskExecutor implements TaskExecutor {

    private final Handler handler;
    private final int messageWhat;

    public HandlerTaskExecutor(Looper looper, int messageId) {
        this.handler = new Handler(looper, RunnableMessageCallback.INSTANCE);
        this.messageWhat = messageId;
    }

    @Override
    public void cancelAll(){
        // Drops only queued messages with this id; a runnable already running is not stopped.
        handler.removeMessages(messageWhat);
    }

    @Override
    public void submit(Runnable action) {
        handler.sendMessage(handler.obtainMessage(messageWhat, action));
    }
}
