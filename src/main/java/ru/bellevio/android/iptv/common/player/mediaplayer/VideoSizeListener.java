/*
 * Size-change callback for the platform MediaPlayer that copies the player's current video
 * dimensions into the inherited layout fields, then reapplies the surface layout.
 */
package ru.bellevio.android.iptv.common.player.mediaplayer;

import android.media.MediaPlayer;

import ru.bellevio.android.iptv.common.player.SurfaceLayoutManager;

public class VideoSizeListener extends SurfaceLayoutManager implements MediaPlayer.OnVideoSizeChangedListener {

    VideoSizeListener(SystemPlayer systemPlayer) {
        super(systemPlayer);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        // Reads the player's getters rather than the callback arguments, and resets source and
        // displayed sizes to the same value.
        int videoWidth = mediaPlayer.getVideoWidth();
        this.sourceWidth = videoWidth;
        this.videoWidth = videoWidth;
        int videoHeight = mediaPlayer.getVideoHeight();
        this.sourceHeight = videoHeight;
        this.videoHeight = videoHeight;
        // A zero width or height skips the layout step.
        if (videoWidth != 0 && videoHeight != 0) {
            applyLayout();
        }
    }
}
