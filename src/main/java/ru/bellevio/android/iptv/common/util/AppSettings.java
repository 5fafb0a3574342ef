package ru.bellevio.android.iptv.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in the default SharedPreferences under the keys that the preference
 * screens and the rest of the code write.
 */
public class AppSettings {
    private static AppSettings instance;

    private final SharedPreferences prefs;

    private AppSettings(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static synchronized AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings(context);
        }
        return instance;
    }

    public static AppSettings get(Context context) {
        return getInstance(context);
    }

    /** The last playlist URL. */
    public String getPlaylistUrl() {
        return prefs.getString("channels_url", null);
    }

    public void setPlaylistUrl(String url) {
        prefs.edit().putString("channels_url", url).apply();
    }

    /** How long a loaded playlist stays fresh, in ms (the setting is in hours). */
    public int getUpdateInterval() {
        return Integer.parseInt(prefs.getString("update_interval", "24")) * 3600 * 1000;
    }

    /** Favourites and channel preferences follow the channel's name rather than its URL. */
    public boolean isMapChannelByName() {
        return prefs.getBoolean("map_channel_by_name", true);
    }

    public boolean isUseProxy() {
        return prefs.getBoolean("proxy_use", false);
    }

    public void setProxyEnabled(boolean enabled) {
        prefs.edit().putBoolean("proxy_use", enabled).apply();
    }

    public String getProxyAddress() {
        return prefs.getString("proxy_ip_address", null);
    }

    public int getProxyPort() {
        return prefs.getInt("proxy_port", -1);
    }

    /** The UDP proxy of versions before the udp_proxies table. */
    public String getUdpProxyHost() {
        return prefs.getString("udp_proxy_host", null);
    }

    public int getUdpProxyPort() {
        return prefs.getInt("udp_proxy_port", -1);
    }

    public int getUdpProxyType() {
        return prefs.getInt("udp_proxy_type", 0);
    }
}
