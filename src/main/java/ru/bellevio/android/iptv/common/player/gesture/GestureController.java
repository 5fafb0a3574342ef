package ru.bellevio.android.iptv.common.player.gesture;

/**
 * Touch gestures over the player: what a gesture handler needs from the screen.
 */
public interface GestureController {

    /**
     * Implemented by the screen, so a gesture handler can read and set brightness and check for
     * casting.
     */
    interface Callback {
        void setBrightness(float value);

        boolean isChromecastConnected();

        float getScreenBrightness();
    }
}
