/*
 * Runnable that sets the position of the activity's playback service to zero when run.
 */
package ru.bellevio.android.iptv.common.player;

public final class SeekToStartRunnable implements Runnable {

    public final VideoActivity activity;

    public SeekToStartRunnable(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.playbackService.setPosition(0L);
    }
}
