package ru.bellevio.android.iptv.common.player;

/**
 * Runnable that brings the player screen up to date with the playing request.
 */
public final class VideoActivityRunnable implements Runnable {
    /**
     * Holds a strong reference to the activity for as long as this runnable is kept.
     */
    public final VideoActivity activity;

    public VideoActivityRunnable(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Refreshes the title from whatever request is current when this runs.
        activity.updateTitle();
    }
}
