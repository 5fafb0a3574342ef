/*
 * Serializes player work onto one looper. Each action is tagged with a PlayerMessage ordinal as
 * the message code, so pending work can be replaced or cancelled by kind. The shared
 * RunnableMessageCallback runs the Runnable stored in each message. post runs at once when the
 * caller is already on the handler's looper; postDelayed always queues.
 */
package ru.bellevio.android.iptv.common.player.control;

import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.BasePlayer;

/**
 * Runs tasks against the player on the looper of {@link PlayerHandler#handler}.
 * Posting a message replaces any pending task of the same kind.
 */
public class PlayerHandler implements PlayerMessenger {

    private final Handler handler;
    private final BasePlayer player;

    public PlayerHandler(BasePlayer player, final Looper looper) {
        this.player = player;
        // The shared callback casts msg.obj to Runnable, so every message sent through this
        // handler must carry one.
        handler = new Handler(looper, RunnableMessageCallback.INSTANCE);
    }

    public void cancel(final PlayerMessage message) {
        handler.removeMessages(message.ordinal());
    }

    public void cancelAll() {
        // Only kinds flagged as requiring the player are removed, so the four ACTIVITY_ kinds stay
        // queued.
        for (PlayerMessage message: PlayerMessage.values())
            if (message.isRequiresPlayer())
                handler.removeMessages(message.ordinal());
    }

    /** Drops every pending message, the activity lifecycle ones too. */
    public void clear() {
        handler.removeCallbacksAndMessages(null);
    }

    public void post(final PlayerMessage message,
                        final Consumer<BasePlayer> action) {
        // Removing first keeps at most one pending task per kind. An inline run also drops a
        // queued one of the same kind.
        handler.removeMessages(message.ordinal());
        // On the handler's own thread the action runs synchronously, before post returns.
        if (Looper.myLooper() == handler.getLooper())
            action.accept(player);
        else
            handler.sendMessage(handler.obtainMessage(message.ordinal(), (Runnable) () -> action.accept(player)));
    }

    public void postDelayed(final PlayerMessage message,
                             final Consumer<BasePlayer> action,
                             final long delayMillis) {
        handler.removeMessages(message.ordinal());
        // Queued even when called on the looper thread, so the action never runs before
        // postDelayed returns.
        handler.sendMessageDelayed(handler.obtainMessage(message.ordinal(), (Runnable) () -> action.accept(player)),
                delayMillis);
    }
}
