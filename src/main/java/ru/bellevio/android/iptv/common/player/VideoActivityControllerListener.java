/*
 * Wraps the video activity as a controller listener; it defines only a constructor that stores it.
 */
package ru.bellevio.android.iptv.common.player;

public final class VideoActivityControllerListener implements MediaControllerView.ControllerListener {

    public final VideoActivity activity;

    public VideoActivityControllerListener(VideoActivity activity) {
        this.activity = activity;
    }

}
