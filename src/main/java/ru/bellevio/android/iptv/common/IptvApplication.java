package ru.bellevio.android.iptv.common;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import ru.bellevio.android.iptv.common.player.libvlc.ChromecastVlcConnector;
import ru.bellevio.android.iptv.common.util.InetReceiver;

/**
 * The application of an app built on this library: it names the app's own screens and resources.
 */
public abstract class IptvApplication extends Application {
    /** No playlist chosen yet. */
    public static final int INIT_FLAG = -1;

    public static IptvApplication get(Context context) {
        return (IptvApplication) context.getApplicationContext();
    }

    /** Connectivity is followed from the start, and libVLC's cast renderer waits for a session. */
    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(new InetReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        ChromecastVlcConnector.init(this);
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

    public abstract int getAccessControlPreferencesResource();
}
