/*
 * A snackbar action that opens the app's system settings page so the permission can be granted
 * there.
 */
package ru.bellevio.android.iptv.common.util;

import android.view.View;

class SettingsClickListener implements View.OnClickListener {

    final SnackbarPermissionRequest permissionRequest;

    SettingsClickListener(SnackbarPermissionRequest permissionRequest) {
        this.permissionRequest = permissionRequest;
    }

    @Override
    public void onClick(View v) {

        permissionRequest.openAppSettings();
    }
}
