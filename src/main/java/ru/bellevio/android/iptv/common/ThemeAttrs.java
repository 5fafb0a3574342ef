package ru.bellevio.android.iptv.common;

import free.load.dimon.tv.R;

/**
 * The attribute sets that the app's custom views and preferences read from XML.
 */
public final class ThemeAttrs {
    public static final int[] NUMBERPICKER_PREFERENCE = R.styleable.NumberPickerPreference;

    private ThemeAttrs() {
    }
}
