/*
 * Shows the stored text on the activity as an INFO message, using the fixed numeric arguments
 * given in the call.
 */
package ru.bellevio.android.iptv.common.player;

public final class ShowMessageRunnable implements Runnable {
    public final VideoActivity activity;

    public final String message;

    public ShowMessageRunnable(final VideoActivity activity, final String message) {
        super();

        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void run() {
        activity.showMessage(message, 1000, 36, VideoActivity.MessageType.INFO);
    }
}
