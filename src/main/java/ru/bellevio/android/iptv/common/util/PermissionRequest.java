/*
 * Tracks one runtime permission for an activity, or for a fragment when one is given. State starts
 * at null. It becomes Requested when the system dialog or the settings screen is opened, then
 * Granted or Denied once a result comes back. The host has to forward onRequestPermissionsResult
 * and the settings activity result to the matching methods here. Subclasses react through the
 * onGranted, onDenied and onRequested hooks.
 */
package ru.bellevio.android.iptv.common.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import ru.bellevio.android.iptv.common.RequestSource;

public class PermissionRequest {

    private final String permission;
    private final Activity activity;
    private final Fragment fragment;
    private final int rationaleMessageRes;

    private final int requestCode;
    private final int settingsRequestCode;
    private PermissionState state = null;

    /**
     * Both request codes are the request source's ordinal plus 100, so ordinal 2 gives 102 for
     * each. Results are matched by that code alone.
     */
    PermissionRequest(String permission, RequestSource requestSource, int rationaleMessageRes,  Activity activity, Fragment fragment) {
        this.permission = permission;

        this.settingsRequestCode = requestSource.ordinal() + 100;
        this.rationaleMessageRes = rationaleMessageRes;

        this.requestCode = requestSource.ordinal() + 100;
        this.activity = activity;
        this.fragment = fragment;
    }

    public boolean isGranted() {
        // Before Android M, permissions are granted at install time, so this always reports
        // granted there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    protected final Activity getActivity() {
        return activity;
    }

    public final String getPermission() {
        return permission;
    }

    /**
     * The settings screen returns no grant result, so the permission is checked again when the
     * user comes back.
     */
    public void onSettingsResult(int requestCode) {

        if (requestCode == settingsRequestCode) {

            if (isGranted()) {

                state = PermissionState.Granted;
                onGranted();

            } else {

                state = PermissionState.Denied;
                onDenied();
            }
        }
    }

    protected void onDenied() {

    }

    protected void onGranted() {

    }

    protected void onRequested() {

    }

    public void onRequestPermissionsResult(int requestCode, @NonNull int[] grantResults) {

        if (requestCode != this.requestCode)
            return;

        // The request always asks for one permission, so any other array length, including an
        // empty one, is ignored and the state stays Requested.
        if (grantResults.length != 1)
            return;

        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            state = PermissionState.Granted;
            onGranted();

        } else {

            state = PermissionState.Denied;
            onDenied();
        }
    }

    public void requestPermission() {

        // With a fragment, the result arrives in that fragment's onRequestPermissionsResult
        // instead of the activity's.
        if (fragment != null)
            fragment.requestPermissions(new String[]{permission}, requestCode);
        else
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);

        state = PermissionState.Requested;
        onRequested();
    }

    /**
     * Acts only while the state is null. After a request or a denial it does not ask again until
     * reset is called.
     */
    public void ensurePermission() {

        if (state == null) {

            if (isGranted())
                state = PermissionState.Granted;
            else
                requestPermission();
        }
    }

    public void openAppSettings() {
        // Opens the system details screen for this app, where the user can grant the permission by
        // hand.
        Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName()));

        if (fragment != null)
            fragment.startActivityForResult(settingsIntent, settingsRequestCode);
        else
            activity.startActivityForResult(settingsIntent, settingsRequestCode);

        // The rationale message is shown as a toast while the settings screen opens, to tell the
        // user what to change there.
        Toast.makeText(activity.getApplicationContext(), rationaleMessageRes, Toast.LENGTH_LONG).show();

        state = PermissionState.Requested;
        onRequested();
    }

    public void reset() {
        state = null;
    }

    public PermissionState getState() {
        return state;
    }

    public enum PermissionState {

        Requested, Denied, Granted
    }
}
