package ru.bellevio.android.iptv.common.tvg;

/**
 * The clock that the guide's progress is measured by.
 */
public interface TvgCallback {
    /**
     * The time in milliseconds, taken from this callback instead of being read directly.
     */
    long getCurrentTimeMillis();
}
