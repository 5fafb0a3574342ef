package ru.bellevio.android.iptv.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import ru.bellevio.android.iptv.common.player.playback.VideoSettings;

/**
 * The app's settings, kept in the default SharedPreferences under the keys that the preference
 * screens and the rest of the code write.
 */
public class AppSettings {
    public enum ViewMode { List, Grid, Tile }

    /** Channel order, by its ORDER BY clause over the channels query. */
    public enum SortMode {
        /**
         * Each string is put into the channels query's ORDER BY as it stands.
         */
        Number("number"), Name("normalized_name"), Manual("sort_id");

        private final String sortOrder;

        SortMode(String sortOrder) {
            this.sortOrder = sortOrder;
        }

        public String getSortOrder() {
            return sortOrder;
        }
    }

    /** What plays on when the player screen is left. */
    public enum BackgroundMode { DISABLED, AUDIO_ONLY, ENABLED }

    /** What the player does when the user leaves it while it plays. */
    public enum PipMode { DISABLED, PICTURE_IN_PICTURE, AUDIO_ONLY }

    public enum HwDecodingMode { AUTOMATIC, DISABLED, DECODING, FULL }

    private final SharedPreferences prefs;

    private AppSettings(Context context) {
        // The application context keeps this object from holding on to an activity.
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /** The settings of the context's application (the system keeps its preferences once). */
    public static AppSettings getInstance(Context context) {
        // Each call builds a new wrapper; every wrapper reads and writes the same preferences.
        return new AppSettings(context);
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
        // The setting is stored as a string of hours, so "24" gives 24 * 3600 * 1000 = 86,400,000
        // ms. Text that is not a number throws NumberFormatException.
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
        // -1 means no port has been stored.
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

    public boolean isChromecastEnabled() {
        return prefs.getBoolean("chromecast_enabled", true);
    }

    public int getProxyType() {
        return prefs.getInt("proxy_type", 0);
    }

    public long getLastPlaylistId() {
        return prefs.getLong("last_playlist_id", -1);
    }

    /** The number of the channel played last. */
    public int getLastChannelPosition() {
        // Channel 1 is the default when nothing has been played yet.
        return prefs.getInt("last_channel_number", 1);
    }

    public void setLastChannel(int number, long playlistId) {
        // Number and playlist id are written in one edit, so they always change together.
        prefs.edit().putInt("last_channel_number", number).putLong("last_playlist_id", playlistId).apply();
    }

    public boolean isAutoPlayEnabled() {
        return prefs.getBoolean("auto_play", false);
    }

    public boolean isShowAllCategories() {
        return prefs.getBoolean("show_all_categories", false);
    }

    public boolean isChannelNumbersShown() {
        return prefs.getBoolean("show_channel_numbers", true);
    }

    public boolean isHideLockedEnabled() {
        return prefs.getBoolean("hide_parental_lock_channels", false);
    }

    public boolean isParentalControlEnabled() {
        return prefs.getBoolean("parental_control", false);
    }

    /** Locked channels are left out of the lists. */
    public boolean isParentalFilterEnabled() {
        // This follows only hide_parental_lock_channels, not parental_control.
        return isHideLockedEnabled();
    }

    public boolean isSortLocked() {
        return prefs.getBoolean("sort_locked", false);
    }

    public SortMode getSortMode(boolean favorites) {
        // Favourites and the full list each have their own key and default: Manual for favourites,
        // Number for the rest.
        return valueOf(SortMode.class, favorites ? "favorites_channels_sort_mode" : "channels_sort_mode",
                favorites ? SortMode.Manual : SortMode.Number);
    }

    public ViewMode getViewMode() {
        return valueOf(ViewMode.class, "tv_mode", ViewMode.List);
    }

    public String getUserAgent() {
        return prefs.getString("user_agent", null);
    }

    public VideoSettings.Codec getDefaultCodec() {
        // The code is stored as a string and parsed here; the default is 0.
        return VideoSettings.Codec.fromCode(Integer.parseInt(prefs.getString("default_codec", "0")));
    }

    public VideoSettings.AspectRatio getDefaultAspectRatio() {
        return VideoSettings.AspectRatio.fromCode(Integer.parseInt(prefs.getString("default_aspect_ratio", "0")));
    }

    public HwDecodingMode getHwDecodingMode() {
        return valueOf(HwDecodingMode.class, "hw_decoding_mode", HwDecodingMode.AUTOMATIC);
    }

    public BackgroundMode getBackgroundMode() {
        return valueOf(BackgroundMode.class, "background_mode", BackgroundMode.DISABLED);
    }

    public PipMode getPipMode() {
        return valueOf(PipMode.class, "pip_mode", PipMode.PICTURE_IN_PICTURE);
    }

    public void setPlaybackFailed(boolean failed) {
        prefs.edit().putBoolean("playback_failed", failed).apply();
    }

    public void setBrightness(float brightness) {
        prefs.edit().putFloat("brightness", brightness).apply();
    }

    public boolean isVolumeGestureEnabled() {
        return prefs.getBoolean("volume_gesture", true);
    }

    public boolean isBrightnessGestureEnabled() {
        return prefs.getBoolean("brightness_gesture", true);
    }

    public boolean isRestoreConnectionEnabled() {
        return prefs.getBoolean("restore_connection", true);
    }

    /** Icons under file: paths still wait to be moved into the app's storage. */
    public boolean shouldMigrateIcons() {
        // The key must keep its spelling as written, or icons that were already moved would be
        // moved again.
        return !prefs.getBoolean("migration_icons_to_internal_stroage", false);
    }

    public String getFileSelectPath() {
        // With nothing stored, this starts at the external storage root.
        return prefs.getString("file_select_path", Environment.getExternalStorageDirectory().getPath());
    }

    public boolean isSelectableBackgroundDisabled() {
        return prefs.getBoolean("disable_selectable_background", false);
    }

    public boolean isNoWifiWarningEnabled() {
        return prefs.getBoolean("no_wifi_warning", true);
    }

    public void setNoWifiWarningEnabled(boolean enabled) {
        prefs.edit().putBoolean("no_wifi_warning", enabled).apply();
    }

    private <T extends Enum<T>> T valueOf(Class<T> type, String key, T defaultValue) {
        String name = prefs.getString(key, null);
        // A stored name must match a constant exactly; any other name throws
        // IllegalArgumentException from Enum.valueOf.
        return name == null ? defaultValue : Enum.valueOf(type, name);
    }
}
