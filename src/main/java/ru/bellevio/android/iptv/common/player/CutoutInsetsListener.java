/*
 * Sizes two side panels to the display cutout: on each insets pass it reads the cutout's safe left
 * and right insets and makes each panel exactly that wide, full height, pinned to its own side.
 */
package ru.bellevio.android.iptv.common.player;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class CutoutInsetsListener implements OnApplyWindowInsetsListener {

    public final FrameLayout left;
    public final FrameLayout right;

    public CutoutInsetsListener(FrameLayout left, FrameLayout right) {
        this.left = left;
        this.right = right;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        DisplayCutoutCompat cutout = insets.getDisplayCutout();
        // Without a cutout the panels keep their current layout and the insets pass through
        // untouched.
        if (cutout == null)
            return insets;

        int left = cutout.getSafeInsetLeft();
        int right = cutout.getSafeInsetRight();

        this.left.setLayoutParams(new FrameLayout.LayoutParams(
                left, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));

        this.right.setLayoutParams(new FrameLayout.LayoutParams(
                right, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT));

        // The insets are returned as given rather than consumed.
        return insets;
    }
}
