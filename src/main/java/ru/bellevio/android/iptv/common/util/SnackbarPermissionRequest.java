/*
 * A permission request that reacts to a denial with a snackbar, built by the subclass. The
 * snackbar offers one of two actions. If the system would still show a rationale, the action asks
 * for the permission again. Otherwise it opens the app settings, since only there can the
 * permission still be granted. Any snackbar shown is dismissed when the permission is granted,
 * requested again or reset. No snackbar appears for a permission that the app's manifest does not
 * declare.
 */
package ru.bellevio.android.iptv.common.util;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import free.load.dimon.tv.R;

import ru.bellevio.android.iptv.common.RequestSource;

public abstract class SnackbarPermissionRequest extends PermissionRequest {

    private Snackbar snackbar = null;

    public SnackbarPermissionRequest(Activity activity, String permission, RequestSource requestSource, int rationaleMessageRes) {
        super(permission, requestSource, rationaleMessageRes, activity, null);
    }

    public SnackbarPermissionRequest(Fragment fragment, String permission, RequestSource requestSource, int rationaleMessageRes) {
        // The activity is read from the fragment at construction time, so the fragment must
        // already be attached.
        super(permission, requestSource, rationaleMessageRes, fragment.getActivity(), fragment);
    }

    private void dismissSnackbar() {

        if (snackbar != null)
            snackbar.dismiss();
    }

    @Override
    protected void onDenied() {

        boolean permissionInManifest = false;

        try {
            Activity activity = getActivity();

            // Reads the permissions that the app's manifest requests. If the package is not found,
            // the permission counts as undeclared and no snackbar is shown.
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);

            String[] permissions = packageInfo.requestedPermissions;

            if (permissions != null) {

                for (String permission : permissions) {

                    if (getPermission().equals(permission)) {
                        permissionInManifest = true;
                        break;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {}

        // only offer help for permissions the app actually declares
        if (permissionInManifest) {

            snackbar = createSnackbar();
            // Up to five lines are allowed in the snackbar text, so longer rationale messages are
            // not cut off.
            TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setMaxLines(5);

            // This returns false after the user has chosen never to be asked again. In that case
            // the settings action is offered instead of a new request.
            boolean requested = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), getPermission());

            snackbar.setAction(
                    requested ? R.string.grant_permission : R.string.system_settings,
                    requested ? new PermissionRequestClickListener(this) : new SettingsClickListener(this)
            );

            snackbar.show();
        }
    }

    protected abstract Snackbar createSnackbar();

    @Override
    protected void onGranted() {

        dismissSnackbar();
    }

    @Override
    protected void onRequested() {

        dismissSnackbar();
    }

    @Override
    public void reset() {

        super.reset();
        dismissSnackbar();
    }
}
