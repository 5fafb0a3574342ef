/*
 * Asks for WRITE_EXTERNAL_STORAGE, using the storage settings tip as the rationale message.
 * Subclasses still have to supply the snackbar.
 */
package ru.bellevio.android.iptv.common.util;

import android.Manifest;
import android.app.Activity;

import androidx.fragment.app.Fragment;

import free.load.dimon.tv.R;

import ru.bellevio.android.iptv.common.RequestSource;

public abstract class WriteStoragePermission extends SnackbarPermissionRequest {

    public WriteStoragePermission(Activity activity, RequestSource requestSource) {
        super(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, requestSource, R.string.storage_permission_settings_tip);
    }

    public WriteStoragePermission(Fragment fragment, RequestSource requestSource) {
        super(fragment, Manifest.permission.WRITE_EXTERNAL_STORAGE, requestSource, R.string.storage_permission_settings_tip);
    }
}
