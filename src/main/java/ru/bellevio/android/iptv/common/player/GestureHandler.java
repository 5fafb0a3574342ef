/*
 * Turns touch drags over the player into volume, brightness or channel changes. onTouchGesture
 * records a start point on ACTION_DOWN, and on each ACTION_MOVE sorts the drag by slope into
 * vertical or horizontal and by screen position into a left or right part; an accepted step moves
 * the start point, so later steps are measured from there. gestureMode ties the steps together:
 * once a gesture has picked a mode, the other actions are refused until the next ACTION_DOWN
 * clears it. Drag sizes are scaled by the current ScreenConfig, which setScreenConfig can replace.
 */
package ru.bellevio.android.iptv.common.player;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import free.load.dimon.tv.R;

import ru.bellevio.android.iptv.common.CommonUtils;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.player.gesture.GestureController;
import ru.bellevio.android.iptv.common.player.ui.ViewCompatUtils;
import ru.bellevio.android.iptv.common.util.AppSettings;

public class GestureHandler implements GestureController.Callback {
    private final Activity activity;
    private final PlayerHost.FragmentHost host;
    /**
     * True puts volume and channel switching on the right part and brightness on the left; false
     * swaps the sides.
     */
    private final boolean volumeOnRight;
    /**
     * A value of -1 on either coordinate means no start point; ACTION_DOWN sets it and ACTION_UP
     * clears it.
     */
    private float startY = -1;
    private float startX = -1;
    private GestureMode gestureMode = GestureMode.NONE;
    private ScreenConfig screenConfig;


    GestureHandler(Activity activity, PlayerHost.FragmentHost host, ScreenConfig screenConfig, boolean volumeOnRight) {
        this.activity = activity;
        this.host = host;
        this.screenConfig = screenConfig;
        this.volumeOnRight = volumeOnRight;
    }

    @Override
    public void setBrightness(float value) {
        AppSettings.get(activity).setBrightness(value);
        CommonUtils.setScreenBrightness(activity, value);
    }


    @Override
    public boolean isChromecastConnected() {
        return ChromecastService.getInstance(activity).isConnected();
    }

    /**
     * A window value of -1 means no brightness override is set, so 0.6 is used as the starting
     * level.
     */
    @Override
    public float getScreenBrightness() {
        float brightness = activity.getWindow().getAttributes().screenBrightness;
        if (Float.compare(brightness, -1f) == 0) {
            brightness = 0.6f;
        }
        return brightness;
    }

    /**
     * volume allows vertical gestures and channels allows horizontal ones; returns true while any
     * mode other than NONE is set, which includes the ACTION_UP after a completed gesture.
     */
    boolean onTouchGesture(MotionEvent event, boolean volume, boolean channels) {
        // Deltas are zero until ACTION_DOWN has set a start point.
        float deltaX = startX == -1 || startY == -1 ? 0 : event.getRawX() - startX;
        float deltaY = startX == -1 || startY == -1 ? 0 : event.getRawY() - startY;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getRawY();
                gestureMode = GestureMode.NONE;
                startX = event.getRawX();
                break;
            case MotionEvent.ACTION_MOVE:
                // IGNORE refuses every move until ACTION_UP turns it back to NONE.
                if (gestureMode == GestureMode.IGNORE)
                    return false;

                // Slope of the drag: above 2 is vertical, below 2 horizontal, exactly 2 neither.
                // With deltaX 0 it is infinite and counts as vertical; with both deltas 0 it is
                // NaN and no branch runs.
                float tg = Math.abs(deltaY / deltaX);

                // Четкое вертикальное движение
                if (tg > 2) {
                    if (!volume)
                        return false;

                    if (isChromecastConnected())
                        return false;


                    // Example: with yRange 1000, a vertical drag shorter than 50 pixels is not
                    // acted on yet.
                    if (Math.abs(deltaY / screenConfig.yRange) < .05) // Игнорируем слишком тонкие движения
                        return false;

                    // The start point moves to the current touch, so the side tests below use
                    // where the finger is now and each step's change is measured from the previous
                    // step.
                    startY = event.getRawY();
                    startX = event.getRawX();

                    // Width is split in sevenths: right means past 4/7, left means before 3/7, and
                    // the middle band does nothing. Example: at 1400 pixels wide, right is x above
                    // 800 and left is x below 600.
                    boolean rightPart = Float.compare(startX * 7, screenConfig.metrics.widthPixels * 4) > 0;
                    boolean leftPart = !rightPart && Float.compare(startX * 7, screenConfig.metrics.widthPixels * 3) < 0;


                    if (leftPart || rightPart) {
                        // With volumeOnRight set, the right part controls volume and the left part
                        // brightness; clearing it swaps them.
                        if (rightPart == volumeOnRight) {
                            if ((gestureMode == GestureMode.NONE || gestureMode == GestureMode.VOLUME) && AppSettings.get(activity).isVolumeGestureEnabled()) {
                                // An upward drag has negative deltaY, so it raises the volume;
                                // e.g. 100 pixels up on a 2000-pixel-high screen gives +0.05.
                                float deltaVolume = -deltaY / screenConfig.metrics.heightPixels;
                                // IGNORE is set first, so with no service, or when setVolume
                                // returns false, the rest of the gesture is refused.
                                gestureMode = GestureMode.IGNORE;
                                PlaybackService service = PlaybackPreferences.getService();
                                if (service != null && service.getPlayer().setVolume(deltaVolume))
                                    gestureMode = GestureMode.VOLUME;
                            }
                        } else {
                            if ((gestureMode == GestureMode.NONE || gestureMode == GestureMode.BRIGHTNESS) && AppSettings.get(activity).isBrightnessGestureEnabled()) {
                                float brightness = getScreenBrightness();
                                float deltaBrightness = -deltaY / screenConfig.yRange;
                                // Clamped to 0.01..1; e.g. level 0.6 and 200 pixels up with yRange
                                // 1000 gives 0.8.
                                float newBrightness = Math.min(Math.max(brightness + deltaBrightness, 0.01f), 1f);
                                setBrightness(newBrightness);
                                int percent = Math.round(newBrightness * 100);
                                // The host must be a VideoActivity here and in the channel branch.
                                VideoActivity videoActivity = (VideoActivity) host;
                                String message = videoActivity.getString(R.string.brightness) + "\n"
                                        + CommonUtils.formatPercent(percent);
                                Runnable showInfo = () -> videoActivity.showOverlayInfo(message, percent);
                                videoActivity.runOnUiThread(new ActivityRunnableGuard(videoActivity, showInfo));
                                gestureMode = GestureMode.BRIGHTNESS;
                            }
                        }
                    }
                    // Четкое горизонтальное движение
                } else if (tg < 2) {
                    if (!channels)
                        return false;

                    if (Math.abs(deltaX / screenConfig.xRange) < .05) // Игнорируем слишком тонкие движения
                        return false;

                    startY = event.getRawY();
                    startX = event.getRawX();

                    boolean rightPart = Float.compare(startX * 7, screenConfig.metrics.widthPixels * 4) > 0;
                    boolean leftPart = !rightPart && Float.compare(startX * 7, screenConfig.metrics.widthPixels * 3) < 0;

                    // Channel switching needs the same part as volume and no mode yet, so one
                    // gesture switches at most one channel.
                    if ((leftPart || rightPart) && (rightPart == volumeOnRight) && gestureMode == GestureMode.NONE) {
                        // A leftward drag gives a positive value and goes to the next channel, a
                        // rightward one to the previous; RTL layouts reverse this.
                        float deltaPercent = -deltaX / screenConfig.xRange;

                        // reverse quick controls action for rtl languages
                        if (ViewCompatUtils.isRtlLayout()) {
                            deltaPercent = -deltaPercent;
                        }

                        if (deltaPercent < 0) {
                            if (deltaPercent < 0.05f) {
                                ((VideoActivity)host).playbackService.previousChannel();
                                gestureMode = GestureMode.CHANNELS;
                            }
                        } else if (deltaPercent > 0.05f) {
                            ((VideoActivity)host).playbackService.nextChannel();
                            gestureMode = GestureMode.CHANNELS;
                        }
                    }
                }

                break;
            // Only IGNORE is cleared here; VOLUME, BRIGHTNESS and CHANNELS stay until the next
            // ACTION_DOWN.
            case MotionEvent.ACTION_UP:
                if (gestureMode == GestureMode.IGNORE) {
                    gestureMode = GestureMode.NONE;
                }
                startX = -1;
                startY = -1;
                break;
            default:
                break;
        }

        return gestureMode != GestureMode.NONE;
    }

    public void setScreenConfig(ScreenConfig screenConfig){
        this.screenConfig = screenConfig;
    }

    private enum GestureMode {
        NONE,
        VOLUME,
        BRIGHTNESS,
        CHANNELS,
        IGNORE
    }

    /**
     * Screen data for gestures: metrics gives the pixel width and height, while xRange and yRange
     * scale horizontal and vertical drags.
     */
    static class ScreenConfig {
        DisplayMetrics metrics;
        int xRange;
        int yRange;
        int orientation;

        ScreenConfig(DisplayMetrics metrics, int xRange, int yRange, int orientation){
            this.metrics = metrics;
            this.xRange = xRange;
            this.yRange = yRange;
            this.orientation = orientation;
        }

        @Override
        public String toString() {
            return "ScreenConfig{" +
                    "metrics=" + metrics +
                    ", xRange=" + xRange +
                    ", yRange=" + yRange +
                    ", orientation=" + orientation +
                    '}';
        }
    }

}
