/*
 * When run, waits for the shared PlaybackService through PlaybackPreferences and passes it to the
 * activity's onPlaybackServiceReady; if the service is already bound, that call happens
 * synchronously.
 */
package ru.bellevio.android.iptv.common.player;

public final class ActivityStartRunnable implements Runnable {
    public final VideoActivity activity;

    public ActivityStartRunnable(final VideoActivity activity) {
        super();

        this.activity = activity;
    }

    @Override
    public final void run() {
        PlaybackPreferences.whenServiceReady(activity, service -> activity.onPlaybackServiceReady(service));
    }
}
