/*
 * Background worker that runs one update check per start. It stamps the check time, loads the
 * config, compares the offered version code with the installed one, and downloads the package into
 * the app's external files directory. A package reaches listeners only when it parses as this app
 * with the same signing certificates, and a cached package for the same version is reused.
 * Listener calls go through a handler made when the service is constructed, so they run on the
 * main thread.
 */
package ru.bellevio.android.iptv.common.updates;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import app.util.Downloader;

public class UpdateService extends IntentService {

    private static final String LOG_TAG = UpdateService.class.getSimpleName();

    private final Handler handler = new Handler();

    public UpdateService() {
        super(UpdateService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        try {
            UpdateConfig updateConfig = UpdateConfig.getInstance(this);

            // Stamped before any work, so a failed or disabled check still waits the full
            // interval.
            updateConfig.setLastCheckTime(System.currentTimeMillis());

            final UpdateInfo updateInfo = updateConfig.loadUpdateInfo();
            if (!updateInfo.isEnabled()) {
                return;
            }

            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

            final int newVersion = updateInfo.getVersionCode();

            // For example, installed 41 with 42 offered continues; with 41 or 40 offered, it
            // stops.
            if (versionCode >= newVersion) {
                return;
            }

            final File apkFile;
            File dir = getExternalFilesDir(null);
            // Null when shared storage is unavailable; the check then ends without downloading.
            if (dir == null) {
                apkFile = null;
            } else {
                File updateDir = new File(dir, "update");
                if (!updateDir.exists()) {
                    updateDir.mkdirs();
                }
                apkFile = new File(updateDir, "update.apk");
            }

            if (apkFile == null) {
                return;
            }

            final URL apkUrl = updateInfo.getApkUrl();

            if (apkFile.exists()) {
                // The stored version rules out a file left from an older offer. Failing either
                // check deletes the file so it is downloaded again.
                if (updateConfig.getLastDownloadedVersion() == newVersion && hasInstalledSignature(apkFile)) {
                    handler.post(new UpdateNotifier(this, apkFile));
                    return;
                } else {
                    apkFile.delete();
                }
            }

            BufferedInputStream is = null;
            FileOutputStream os = null;

            try {
                is = Downloader.openStream(apkUrl);
                os = new FileOutputStream(apkFile);

                Downloader.copy(is, os);

                // Recorded only after the copy completes, so an interrupted download is not marked
                // as this version.
                updateConfig.setLastDownloadedVersion(newVersion);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }

            // Checked after each download too: a package that is not this app, or is signed
            // differently, is deleted rather than offered.
            if (!hasInstalledSignature(apkFile)) {
                apkFile.delete();
                Log.w(LOG_TAG, "Downloaded package does not match the installed application");
                return;
            }

            handler.post(new UpdateNotifier(this, apkFile));
        } catch (Exception e) {
            Log.w(LOG_TAG, "Update failed", e);
        }
    }

    /**
     * Compares signing certificates as sets, so order does not matter. It fails for an archive
     * that cannot be parsed, names another package or has no signatures, and for an installed app
     * with none.
     */
    private boolean hasInstalledSignature(File apk) throws PackageManager.NameNotFoundException {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || !getPackageName().equals(archive.packageName)
                || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
        if (installed.signatures == null || installed.signatures.length == 0) {
            return false;
        }
        return new HashSet<Signature>(Arrays.asList(archive.signatures))
                .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
    }
}
