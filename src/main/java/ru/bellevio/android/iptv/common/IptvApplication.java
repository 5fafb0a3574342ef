package ru.bellevio.android.iptv.common;

import android.app.Application;
import android.content.Context;

/**
 * The application of an app built on this library: it names the app's own screens and resources.
 */
public abstract class IptvApplication extends Application {
    /** No playlist chosen yet. */
    public static final int INIT_FLAG = -1;

    public static IptvApplication get(Context context) {
        return (IptvApplication) context.getApplicationContext();
    }

    public abstract int getThemeResId();

    public abstract Class getCategoryActivityClass();

    /** The main screen, which the launcher starts. */
    public abstract Class getChannelsActivityClass();

    public abstract Class getPlaylistActivityClass();

    public abstract Class getTvActivityClass();

    public abstract int getRecentPlaylistsLimit();

    /** The player screen. */
    public abstract Class getVideoActivityClass();

    public abstract int getParentalControlSettingsRes();

    /** The screen where the UDP proxy is set up. */
    public abstract Class getProxySettingsActivityClass();
}
