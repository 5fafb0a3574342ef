/*
 * A snackbar action that shows the system permission dialog again for its request.
 */
package ru.bellevio.android.iptv.common.util;

import android.view.View;

class PermissionRequestClickListener implements View.OnClickListener {

    final SnackbarPermissionRequest permissionRequest;

    PermissionRequestClickListener(SnackbarPermissionRequest permissionRequest) {
        this.permissionRequest = permissionRequest;
    }

    @Override
    public void onClick(View v) {

        permissionRequest.requestPermission();
    }
}
