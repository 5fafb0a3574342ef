/*
 * Runnable that calls refresh on the playback service held by the given video activity when run.
 */
package ru.bellevio.android.iptv.common.player;

public final class ActivityRefreshRunnable implements Runnable {

    public final VideoActivity activity;

    public ActivityRefreshRunnable(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.playbackService.refresh();
    }
}
