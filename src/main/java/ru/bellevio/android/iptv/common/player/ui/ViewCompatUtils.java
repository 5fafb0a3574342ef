/*
 * Static platform checks shared by the player UI: SDK-level flags, a device-model flag, a focus
 * setting for the action bar on touch screens, and layout-direction detection from the default
 * locale. SlidingPanel and PanelPairSlider use isRtlLayout to choose the sign of each slide.
 */
package ru.bellevio.android.iptv.common.player.ui;

import android.app.Activity;
import android.os.Build;

import androidx.appcompat.widget.ActionBarContainer;
import androidx.appcompat.widget.Toolbar;
import androidx.core.text.TextUtilsCompat;
import androidx.core.view.ViewCompat;

import free.load.dimon.tv.R;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import ru.bellevio.android.iptv.common.analytics.EventTracker;

public class ViewCompatUtils {

    public static final boolean isOreoOrLater = Build.VERSION.SDK_INT >= 26;
    /**
     * Each flag is true if the running SDK reaches its level or the next newer flag is true. On
     * SDK 24, the Oreo flag is false and the Nougat flag and every older one are true.
     */
    public static final boolean isNougatOrLater = isOreoOrLater || Build.VERSION.SDK_INT >= 24;
    public static final boolean isMarshmallowOrLater = isNougatOrLater || Build.VERSION.SDK_INT >= 23;
    public static final boolean isLollipopOrLater = isMarshmallowOrLater || Build.VERSION.SDK_INT >= 21;
    public static final boolean isKitkatOrLater = isLollipopOrLater || Build.VERSION.SDK_INT >= 19;
    public static final boolean isJellyBeanMr2OrLater = isKitkatOrLater || Build.VERSION.SDK_INT >= 18;

    public static final boolean isRtlSupported = true;
    public static final boolean isFocusFixEnabled = true;
    
    /**
     * Device model names that the static block compares with Build.MODEL; the flag below is false
     * only on an exact match.
     */
    private static final Set BROKEN_HTC_DEVICES = new HashSet();
    public static final boolean isNotHtcOneSeries;

    static {
        BROKEN_HTC_DEVICES.add("HTC One V");
        BROKEN_HTC_DEVICES.add("HTC One S");
        BROKEN_HTC_DEVICES.add("HTC One X");
        BROKEN_HTC_DEVICES.add("HTC One XL");
        isNotHtcOneSeries = !BROKEN_HTC_DEVICES.contains(Build.MODEL);
    }

    public static void clearTouchscreenBlocksFocus(Activity activity) {
        // setTouchscreenBlocksFocus exists from API 21. Turning it off on the toolbar and its
        // container keeps a touch-screen device from shutting key or D-pad focus out of them.
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                Toolbar toolbar = (Toolbar) activity.findViewById(R.id.action_bar);
                if (toolbar != null) {
                    toolbar.setTouchscreenBlocksFocus(false);
                }
                ActionBarContainer container = (ActionBarContainer) activity.findViewById(R.id.action_bar_container);
                if (container != null) {
                    container.setTouchscreenBlocksFocus(false);
                }
            } catch (Exception unused) {
                EventTracker.getInstance();
            }
        }
    }

    /**
     * isRtlSupported is constant true, so the result depends only on the default locale's text
     * direction, not on any view's layout direction.
     */
    public static boolean isRtlLayout() {
        return isRtlSupported && TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault())
                == ViewCompat.LAYOUT_DIRECTION_RTL;
    }
}
