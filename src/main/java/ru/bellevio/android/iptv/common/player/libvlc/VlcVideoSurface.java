/*
 * Sizes the video surface for libVLC output. libVLC calls onNewVideoLayout with the decoded size,
 * visible size and sample aspect ratio. These are stored in the SurfaceLayoutManager fields before
 * applyLayout runs. PlayerEventHandler drives retries through onEvent and through refreshLayout on
 * each time tick. The sizeCalculated flag gates all of these: once set, new layouts and
 * VisualPlaying are ignored, and a layout attempt that leaves the layout invalid clears it again.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import android.view.ViewGroup;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

import ru.bellevio.android.iptv.common.player.BasePlayer.VideoFormat;
import ru.bellevio.android.iptv.common.player.SurfaceLayoutManager;
import ru.bellevio.android.iptv.common.player.state.PlayerEvent;
import ru.bellevio.android.iptv.common.player.state.PlayerListener;

class VlcVideoSurface extends SurfaceLayoutManager implements
        IVLCVout.OnNewVideoLayoutListener,
        PlayerListener,
        IVLCVout.Callback {

    VlcVideoSurface(LibVlcPlayer libVlcPlayer) {
        super(libVlcPlayer);
    }

    @Override
    protected boolean computeSize(int width,
                               int height,
                               ViewGroup.LayoutParams layoutParameters,
                               VideoFormat videoFormat) {
        final boolean rc;
        // With no known video size, or in picture-in-picture, the view fills its parent. The
        // display size and zoom go into the format, and the aspect mode picks the ratio and scale
        // correction. Otherwise the superclass computes the size, and true is returned.
        if (videoWidth * videoHeight == 0 ||
            host.isInPictureInPictureMode()) {

            layoutParameters.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParameters.height = ViewGroup.LayoutParams.MATCH_PARENT;

            // Video is not prepared yet or picture-in-picture is on.
            videoFormat.width = width;
            videoFormat.height = height;
            videoFormat.scale = zoomFactor;

            switch (aspectMode) {
                case BEST_FIT:
                    // Set aspect ratio to display size with applied zoom factor.
                    rc = applyDefaultScale(videoFormat);
                    break;
                case SURFACE_16_9:
                    videoFormat.aspectRatio = "16:9";
                    rc = applyDefaultScale(videoFormat);
                    break;
                case SURFACE_4_3:
                    videoFormat.aspectRatio = "4:3";
                    rc = applyDefaultScale(videoFormat);
                    break;
                case CROP:
                    // Set sar ratio to display size with applied zoom factor.
                    rc = applyAspectRatio(videoFormat, true);
                    break;

                default:
                    rc = false;
            }
       } else {
            super.computeSize(width, height, layoutParameters, videoFormat);
            rc = true;
        }

        return rc;
    }

    private boolean applyDefaultScale(VideoFormat videoFormat) {
        // Only a zoom other than 1 needs the track-based correction; at exactly 1 the format is
        // accepted as is.
        boolean needsAspectRatio = Float.compare(1, videoFormat.scale) != 0;
        if (needsAspectRatio) {
            return applyAspectRatio(videoFormat, false);
        }

        return true;
    }

    @Override
    public void onEvent(PlayerEvent event) {
        switch (event) {
            case VisualPlaying:
                if (sizeCalculated) {
                    break;
                }

                applyLayout();
                if (!isLayoutValid()) {
                    // Take another try after new videoFormat is passed.
                    sizeCalculated = false;
                }

                break;
            case VisualStarted:
                if (videoWidth * videoHeight == 0) {
                    // No video size has been reported yet; lay out anyway.
                    applyLayout();
                }

                break;
            default:
        }
    }

    /**
     * Suppresses layout calculation on new video layouts.
     * @param value whether or not calculate size.
     */
    @Deprecated
    public void setLayoutSuppressed(boolean value) {
        // Sets the flag directly. True stops onNewVideoLayout, VisualPlaying and refreshLayout
        // from recomputing; false allows it again.
        sizeCalculated = value;
    }

    @Override
    public void onNewVideoLayout(IVLCVout vlcVout,
                                 int width, int height,
                                 int visibleWidth, int visibleHeight,
                                 int sarNum, int sarDen) {

        if (sizeCalculated) {
            return;
        }

        if ((width * height) == 0) {
            return;
        }

        videoWidth = width;
        videoHeight = height;
        sourceWidth = visibleWidth;
        sourceHeight = visibleHeight;
        final double sar = (double) sarNum / sarDen;
        // A square-pixel ratio leaves the stored sarRatio untouched, so a ratio from an earlier
        // layout stays in effect.
        if (Double.compare(sar, 1) != 0) {
            sarRatio = sar;
        }

        applyLayout();
    }

    @Override
    public void onSurfacesCreated(IVLCVout ivlcVout) {
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {
        reset();
    }

    void refreshLayout() {
        // Does work only while the layout is invalid and not yet calculated. A failed attempt
        // clears the flag, so the next tick retries.
        if (!isLayoutValid() && !sizeCalculated) {
            applyLayout();
            if (!isLayoutValid()) {
                sizeCalculated = false;
            }
        }
    }

    /**
     * Multiplies the format's scale by the factor that maps the track's visible size onto the
     * display size. The local videoWidth and videoHeight hold the display size from videoFormat,
     * not the fields. Returns false when there is no video track or the track size is zero.
     */
    private boolean applyAspectRatio(VideoFormat videoFormat, boolean fillScreen) {
        final int videoWidth = videoFormat.width;
        final float videoHeight = videoFormat.height;
        LibVlcPlayer player = (LibVlcPlayer) this.player;

        IMedia.VideoTrack videoTrack = player.findVideoTrack();
        if (videoTrack == null) {
            return false;
        }

        int visibleWidth = videoTrack.width;
        int visibleHeight = videoTrack.height;
        if (visibleWidth * visibleHeight == 0) {
            return false;
        }

        boolean hasOrientation = videoTrack.orientation == 5 || videoTrack.orientation == 6;
        if (hasOrientation) {
            //rotate 90 or 270
            int tmp = visibleWidth;
            visibleWidth = visibleHeight;
            visibleHeight = tmp;
        }

        int sarNum = videoTrack.sarNum;
        int sarDen = videoTrack.sarDen;
        if (sarNum != sarDen) {
            // Applies the sample aspect ratio to the width in integer math, e.g. 720 with 16:15
            // gives 768.
            visibleWidth = visibleWidth * sarNum / sarDen;
        }

        boolean fitWidth;
        float requiredThreshold = videoWidth / videoHeight;
        float availableThreshold = visibleWidth / (float) visibleHeight;
        // Fill scales along the axis that makes the video cover the display; fit uses the axis
        // that keeps it inside. E.g. for display 1920x1080 and track 768x576, fill gives 1920/768
        // = 2.5 and fit gives 1080/576 = 1.875.
        if (fillScreen) {
            fitWidth = requiredThreshold >= availableThreshold;
        } else {
            fitWidth = !(requiredThreshold >= availableThreshold);
        }

        float scale = fitWidth ? (float) videoWidth / (float) visibleWidth : videoHeight / (float) visibleHeight;
        videoFormat.scale *= scale;
        return true;
    }
}
