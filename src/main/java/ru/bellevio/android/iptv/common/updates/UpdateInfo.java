/*
 * Answers update questions from a parsed config. Each key is looked up under a prefix built from
 * the running app's package name and version-name suffix, so one config can serve several builds.
 * Values are strings that each getter converts, and defaults apply when a key is missing or
 * malformed.
 */
package ru.bellevio.android.iptv.common.updates;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import ru.bellevio.android.iptv.common.analytics.EventTracker;

public class UpdateInfo {

    private static final String LOG_TAG = UpdateConfig.class.getSimpleName();

    public static final int DEFAULT_VERSION = 0;

    private final Context context;

    private final URL url;
    private final Properties properties;

    public UpdateInfo(URL url, Context context, Properties properties) {
        this.url = url;
        this.properties = properties;
        this.context = context.getApplicationContext();
    }

    /**
     * The key is prefixed with the package name plus any version-name suffix after the first '-',
     * in lower case. For example "2.1-Pro" in package "a.b" gives "a.b.pro.enabled". When the
     * package lookup fails, the prefix is "null".
     */
    private String getProperty(String key, String defaultValue) {
        String appType = null;
        try {
            String packageName = context.getPackageName();
            PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
            String name = pi.versionName;
            int index = name.indexOf('-');
            if (index != -1) {
                packageName += '.' + name.substring(index + 1).toLowerCase();
            }
            appType = packageName;
        } catch (PackageManager.NameNotFoundException e) {
            EventTracker.getInstance();
        }

        return properties.getProperty(appType + '.' + key, defaultValue);
    }

    public URL getApkUrl() throws MalformedURLException {
        // A relative apk_url such as app.apk resolves against the config URL and lands beside the
        // config file; an absolute one replaces it.
        return new URL(url, getProperty("apk_url", ""));
    }

    public int getVersionCode() {
        try {
            // A missing or non-numeric value yields 0, which is not above any installed version
            // code, so the service skips the update.
            return Integer.parseInt(getProperty("version_code", String.valueOf(DEFAULT_VERSION)));
        } catch (NumberFormatException e) {
            return DEFAULT_VERSION;
        }
    }

    public boolean isEnabled() {
        // Only a case-insensitive true enables updates; any other text or a missing key disables
        // them.
        return Boolean.parseBoolean(getProperty("enabled", "false"));
    }
}
