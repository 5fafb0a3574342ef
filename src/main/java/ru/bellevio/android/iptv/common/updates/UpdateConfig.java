/*
 * Keeps the update checker's saved state and fetches the remote update config. A single instance,
 * built on the application context, reads and writes default SharedPreferences for three values:
 * the last check time, the last downloaded version and the config's last-modified stamp. It also
 * caches the config in a private file. loadUpdateInfo refreshes that file from the server, then
 * parses whatever copy exists into an UpdateInfo, so a stale cached config still works when the
 * download fails.
 */
package ru.bellevio.android.iptv.common.updates;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Properties;

import app.util.Downloader;
import ru.bellevio.android.iptv.common.CommonUtils;

public class UpdateConfig {

    private static final String LOG_TAG = UpdateConfig.class.getSimpleName();

    private static UpdateConfig instance;

    private final Context context;
    private final File configFile;
    private final SharedPreferences preferences;
    private URL configUrl = null;

    private UpdateConfig(Context context) {
        this.context = context.getApplicationContext();
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Private app file named config; it survives restarts and is the only source that
        // loadUpdateInfo parses.
        this.configFile = context.getFileStreamPath("config");
    }

    public static UpdateConfig getInstance(Context context) {
        if (instance == null) {
            instance = new UpdateConfig(context.getApplicationContext());
        }
        return instance;
    }

    private URL getConfigUrl() {
        // Computed once and cached. A bad address surfaces as an unchecked exception, not an
        // IOException, so the IOException handler in loadUpdateInfo does not catch it.
        if (configUrl == null) {
            final String baseUrl = "https://update-server.example/update/config.txt";
            try {
                configUrl = CommonUtils.toAsciiUrl(baseUrl);
            } catch (Exception e) {
                throw new RuntimeException("Invalid config url " + baseUrl, e);
            }
        }
        return configUrl;
    }

    int getLastDownloadedVersion() {
        return preferences.getInt("last_downloaded_version", UpdateManager.DEFAULT_VERSION);
    }

    UpdateInfo loadUpdateInfo() {
        try {
            // The saved stamp, zero when none is stored, goes to downloadIfModified; the stamp it
            // returns is saved back when it differs or is zero.
            long lastModified = preferences.getLong("config_last_modified", 0);

            long newLastModified = Downloader.downloadIfModified(configFile, getConfigUrl(), lastModified);

            if (lastModified != newLastModified || newLastModified == 0) {
                preferences.edit().putLong("config_last_modified", newLastModified).apply();
            }
        } catch (IOException e) {
            Log.w(LOG_TAG, "Can't load config from server", e);
        }

        Properties properties = new Properties();

        // Reached even after a failed download, so the last cached copy is used. With no file the
        // Properties stay empty, every UpdateInfo lookup falls back to its default, and isEnabled
        // is false.
        if (configFile.exists()) {
            InputStreamReader reader = null;
            try {
                reader = new InputStreamReader(new FileInputStream(configFile), "UTF-8");
                properties.load(reader);
            } catch (Exception e) {
                Log.w(LOG_TAG, "Can't readVersionInfo config file", e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }

        return new UpdateInfo(getConfigUrl(), context, properties);
    }

    /**
     * A missing timestamp reads as 0, so the first call is always due.
     */
    boolean isCheckDue() {
        // checks at most once every ten days
        return preferences.getLong("last_check_for_updates", 0) + 864000000L < System.currentTimeMillis();
    }

    void setLastCheckTime(long time) {
        preferences.edit().putLong("last_check_for_updates", time).apply();
    }

    void setLastDownloadedVersion(int version) {
        preferences.edit().putInt("last_downloaded_version", version).apply();
    }
}
