/*
 * Sizes the video SurfaceView, and an optional second surface given the same params, inside its
 * FrameLayout parent according to the aspect mode and zoom. applyLayout reads the parent's size,
 * swaps it if it disagrees with the device orientation, has computeSize fill new layout params and
 * a VideoFormat, posts the params to the surfaces on the UI thread and hands the format to the
 * player. Passes come from setSurface, setAspectMode, setZoom, parent layout changes through the
 * main-thread handler, and PlaybackObserver, which follows the current channel's video settings
 * while a host is set.
 */
package ru.bellevio.android.iptv.common.player;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

import ru.bellevio.android.iptv.common.PlaybackController;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.player.playback.PlayCommand;
import ru.bellevio.android.iptv.common.player.playback.PlaybackRequest;
import ru.bellevio.android.iptv.common.player.playback.VideoSettings;

public class SurfaceLayoutManager implements View.OnLayoutChangeListener {
    private final static String TAG = SurfaceLayoutManager.class.getSimpleName();
    protected final BasePlayer player;
    protected PlayerHost host;
    /**
     * Multiplies sourceWidth in computeSize; reset sets it back to 1.0.
     */
    protected volatile double sarRatio = 1.0;
    /**
     * The source sizes fix the picture's ratio; the video sizes then scale the result by
     * videoWidth/sourceWidth and videoHeight/sourceHeight. reset zeroes all four.
     */
    protected int sourceWidth;
    protected int sourceHeight;
    protected int videoWidth;
    protected int videoHeight;
    protected float zoomFactor = 1f;
    protected VideoSettings.AspectRatio aspectMode = VideoSettings.AspectRatio.BEST_FIT;
    /**
     * Set by computeSize on each pass and cleared by update and reset; read through isLayoutValid.
     */
    private boolean layoutValid;
    private SurfaceView surfaceView;
    private SurfaceView secondSurfaceView;
    /**
     * Main-thread handler that collapses bursts of parent layout changes into one pass.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Lets sarRatio widen the source only on the first computeSize after update clears it; e.g.
     * sarRatio 1.5 makes a 720-wide source count as 1080.
     */
    protected boolean sizeCalculated;

    private final Runnable layoutRunnable = new Runnable() {
        @Override
        public void run() {
            update(true);
        }
    };

    private final PlaybackObserver observer;


    public SurfaceLayoutManager(BasePlayer player) {
        this.player = player;
        this.observer = new PlaybackObserver();
    }

    public void setSecondSurface(SurfaceView surfaceView) {
        this.secondSurfaceView = surfaceView;
    }

    /**
     * The layout listener is added only if the surface already has a parent; the pass runs either
     * way but stops in applyLayout without one.
     */
    public void setSurface(@NonNull SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
        ViewParent parent = surfaceView.getParent();
        if(parent != null)
            ((View)surfaceView.getParent()).addOnLayoutChangeListener(this);
        update(true);
    }

    /**
     * Detaches the listener from the current parent, if any, and drops the surface so queued
     * layout tasks skip it.
     */
    public final void releaseSurface(){
        SurfaceView surfaceView = this.surfaceView;
        if(surfaceView != null) {
            ViewParent parent = surfaceView.getParent();
            if(parent != null)
              ((View)surfaceView.getParent()).removeOnLayoutChangeListener(this);
        }
        this.surfaceView = null;
    }

    /**
     * Example: 1920x1080 device, 720x576 source, sarRatio 1, ratio 1.25. BEST_FIT keeps 1080 high
     * and gives 1350 wide; CROP keeps 1920 wide and gives 1536 high. The result goes into both
     * layoutParams and videoFormat.
     */
    protected boolean computeSize(int deviceWidth, int deviceHeight, ViewGroup.LayoutParams layoutParams, BasePlayer.VideoFormat videoFormat) {
        double width = deviceWidth;
        double height = deviceHeight;

        double w;
        if (Double.compare(1d, sarRatio) != 0 && !sizeCalculated) {
            w = sourceWidth * sarRatio;
            sizeCalculated = true;
        } else
            w = sourceWidth;
        double sourceHeightD = sourceHeight;
        double videoRatio = w / sourceHeightD;

        double screenAr = width / height;

        // A mode not listed here keeps the full device size.
        switch (aspectMode) {
            case BEST_FIT:
                if (screenAr < videoRatio)
                    height = width / videoRatio;
                else
                    width = height * videoRatio;
                break;
            case SURFACE_16_9:
                if (screenAr < 16d / 9d)
                    height = width / (16d / 9d);
                else
                    width = height * (16d / 9d);
                break;
            case SURFACE_4_3:
                if (screenAr < 4d / 3d)
                    height = width / (4d / 3d);
                else
                    width = height * (4d / 3d);
                break;
            case CROP:
                if (screenAr > videoRatio)
                    height = width / videoRatio;
                else
                    width = height * videoRatio;
                break;
        }

        // set display size
        layoutParams.width = (int) Math.ceil(width * zoomFactor * videoWidth / sourceWidth);
        // Zoom 1.2 turns the BEST_FIT width of 1350 above into 1620; unequal video and source
        // sizes scale it further.
        layoutParams.height = (int) Math.ceil(height * zoomFactor * videoHeight / sourceHeight);
        videoFormat.width = layoutParams.width;
        videoFormat.height = layoutParams.height;

        return true;
    }

    /**
     * Clearing sizeCalculated lets the next pass apply sarRatio again; with false the layout is
     * only marked stale for a later pass.
     */
    public void update(boolean applyLayoutImmediately) {
        sizeCalculated = false;
        layoutValid = false;
        if (applyLayoutImmediately)
            applyLayout();
    }

    public boolean isLayoutValid(){
        return layoutValid;
    }

    protected void applyLayout() {

        final SurfaceView surfaceView = this.surfaceView;
        final PlayerHost host = this.host;

        // With no surface or no host there is no pass; setHost supplies the host.
        if (surfaceView == null || host == null)
            return;

        FrameLayout parent = (FrameLayout) surfaceView.getParent();
        if (parent == null) {
            return;
        }

        int width = parent.getWidth();
        int height = parent.getHeight();
        // The product is zero when either side is zero, as before the parent is measured.
        if (width * height == 0) {
            Log.e(TAG, "Invalid surface size");
            return;
        }

        // The host must also be a Context.
        int orientation = ((Context)host).getResources().getConfiguration().orientation;
        boolean portrait = orientation == Configuration.ORIENTATION_PORTRAIT;

        // Детектим "обратную" ориентацию
        if ((width > height && portrait) || (width < height && !portrait)) {
            // Example: the parent reports 1080x1920 while the configuration says landscape, so the
            // pass uses 1920x1080.
            int temp = width;
            width = height;
            height = temp;
        }

        // computeSize writes into this params object on the calling thread; setLayoutParams on the
        // UI thread makes the surfaces apply it.
        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();

        BasePlayer.VideoFormat format = new BasePlayer.VideoFormat();

        layoutValid = computeSize(width, height, lp, format);

        // Rereads the surface field because releaseSurface may have cleared it before the task
        // runs; the second surface gets the same params.
        final Runnable layoutTask = new Runnable() {
            @Override
            public void run() {
                SurfaceView surfaceView = SurfaceLayoutManager.this.surfaceView;
                if (surfaceView == null)
                    return;

                surfaceView.setLayoutParams(lp);
                surfaceView.invalidate();

                SurfaceView secondSurfaceView = SurfaceLayoutManager.this.secondSurfaceView;
                if (secondSurfaceView != null) {
                    secondSurfaceView.setLayoutParams(lp);
                    secondSurfaceView.invalidate();
                }
            }
        };

        PlayerHost currentHost = this.host;
        if (currentHost != null) {
            currentHost.runOnUiThread(layoutTask);
        }
        // The player gets the new format at once, without waiting for the UI task.
        player.setVideoFormat(format);

    }

    /**
     * Leaves aspectMode, zoomFactor and sizeCalculated as they are.
     */
    protected void reset() {
        sourceWidth = sourceHeight = videoWidth = videoHeight = 0;
        sarRatio = 1.0;
        layoutValid = false;
    }

    /**
     * Only a real change triggers a pass, and it is applied at once.
     */
    public void setAspectMode(VideoSettings.AspectRatio mode) {
        if (aspectMode != mode) {
            aspectMode = mode;
            update(true);
        }
    }

    public void setZoom(float factor) {
        if (zoomFactor != factor) {
            zoomFactor = factor;
            update(true);
        }
    }

    public void setHost(@Nullable PlayerHost host) {
        // The observer is removed from the channel holder before the host changes, so each
        // non-null setHost drops the earlier registration before adding one; a null host also
        // releases both surfaces.
        if (this.host != null)
            PlaybackController.getInstance().getCurrentChannelHolder().removeObserver(observer);

        this.host = host;

        if (host == null) {
            releaseSurface();
            secondSurfaceView = null;
        } else
            PlaybackController.getInstance().getCurrentChannelHolder().addObserver(observer);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a moved or resized parent counts; removing the pending runnable before posting
        // leaves at most one queued pass.
        if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
            handler.removeCallbacks(layoutRunnable);
            handler.post(layoutRunnable);
        }
    }

    /**
     * Follows the current channel while a host is set; lastItem and lastConfig hold what the last
     * pass was built for.
     */
    private class PlaybackObserver implements Observer {
        private PlayCommand lastItem;
        private VideoSettings.Codec lastConfig;

        @Override
        public void onChanged(@Nullable Object obj) {
            PlaybackRequest request = (PlaybackRequest)obj;
            // With no channel, the defaults come back without a layout pass.
            if (request == null) {
                aspectMode = VideoSettings.AspectRatio.BEST_FIT;
                zoomFactor = 1;
                lastItem = null;
                lastConfig = null;
            } else {
                PlayCommand item = request.getCommand();
                VideoSettings settings = item.getVideoOptions();
                VideoSettings.AspectRatio aspectMode = settings.getAspectRatio();
                // The scale is a percentage, so 150 becomes 1.5.
                float zoomFactor = settings.getScale() / 100f;
                // A different channel zeroes the stored source sizes.
                boolean different = !item.isSameChannel(lastItem);
                if (different)
                    reset();

                // The codec depends on whether Chromecast is connected, and a codec change alone
                // also triggers a pass.
                VideoSettings.Codec config = settings.getCodec(ChromecastService.getInstance((Context) host).isConnected());
                if (SurfaceLayoutManager.this.aspectMode != aspectMode
                        || Float.compare(SurfaceLayoutManager.this.zoomFactor, zoomFactor) != 0
                        || different
                        || config != lastConfig) {
                    // Applied at once only for an aspect or zoom change on the same channel; a new
                    // channel or a codec change only marks the layout stale. Example: zoom 100 to
                    // 125 on one channel lays out now, while a channel switch waits.
                    boolean applyImmediately = (SurfaceLayoutManager.this.aspectMode != aspectMode || SurfaceLayoutManager.this.zoomFactor != zoomFactor) && !different;

                    SurfaceLayoutManager.this.aspectMode = aspectMode;
                    SurfaceLayoutManager.this.zoomFactor = zoomFactor;
                    lastItem = item;
                    lastConfig = config;

                    update(applyImmediately);
                }
            }
        }
    }
}
