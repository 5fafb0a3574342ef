package ru.bellevio.android.iptv.common;

/**
 * A screen that shows whether its content is still loading.
 */
public interface LoadingHost {
    void setLoading(boolean loading);
}
