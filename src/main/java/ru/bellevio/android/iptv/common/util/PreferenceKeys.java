/*
 * Fixed preference key names, grouped so that the access-control and parental-control settings can
 * be handled as sets.
 */
package ru.bellevio.android.iptv.common.util;

public final class PreferenceKeys {

    /**
     * These keys are the access-control locks that hide or lock individual parts of the settings.
     */
    public static final String[] lockPreferenceKeys = new String[]{
            "access_control_hide_playlist_url",
            "access_control_lock_playlist_settings",
            "access_control_lock_udp_proxies_settings",
            "access_control_lock_epg_settings",
            "access_control_lock_import_export"
    };

    /** The parental-control keys, which a reset of the parental PIN clears. */
    public static final String[] PARENTAL_CONTROLS = new String[]{
            "hide_parental_lock_channels",
            "parental_control_pin_code",
            "parental_control_lock_time_view",
            "parental_control_lock_time_edit"
    };

    /**
     * Checks the same four keys as PARENTAL_CONTROLS, but they are written out again here, so a
     * new key must be added in both places. A null key gives false.
     */
    public static boolean isParentalLockKey(String key) {
        return "hide_parental_lock_channels".equals(key) ||
                "parental_control_pin_code".equals(key) ||
                "parental_control_lock_time_view".equals(key) ||
                "parental_control_lock_time_edit".equals(key);
    }
}
