/*
 * Keeps a reference to the video activity and declares no methods beyond the constructor.
 */
package ru.bellevio.android.iptv.common.player;

public final class VideoActivityControlListener implements MediaControllerView.ControllerActionListener {
    public final VideoActivity activity;

    public VideoActivityControlListener(VideoActivity activity) {
        this.activity = activity;
    }

}
