/*
 * Reads this app's icon, label and version name through PackageManager, holding the application
 * context so the object can outlive an activity.
 */
package ru.bellevio.android.iptv.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

@SuppressWarnings("WeakerAccess")
public class AppInfo {

    private final Context context;
    private final PackageManager packageManager;

    public AppInfo(Context context) {
        this.context = context.getApplicationContext();
        this.packageManager = this.context.getPackageManager();
    }

    public Drawable getIcon() {
        return packageManager.getApplicationIcon(context.getApplicationInfo());
    }

    public String getLabel() {
        return packageManager.getApplicationLabel(context.getApplicationInfo()).toString();
    }

    public String getVersionName() {
        try {
            return packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
