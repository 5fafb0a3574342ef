/*
 * Asks for confirmation before resetting the access-control PIN. The positive answer is routed
 * back to the activity's onResetConfirmed, and the negative one cancels the dialog.
 */
package ru.bellevio.android.iptv.common.preference;

import android.preference.Preference;

import androidx.appcompat.app.AlertDialog;

import free.load.dimon.tv.R;

public final class ResetPinClickListener implements Preference.OnPreferenceClickListener {

    public final AccessControlPreferenceActivity activity;

    public ResetPinClickListener(AccessControlPreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onPreferenceClick(Preference p) {
        // A finishing activity gets no dialog, but the click is still reported as handled.
        if (!activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // The dialog is not cancelable, so the back key cannot dismiss it; only the yes or no
            // button closes it.
            builder.setMessage(R.string.access_control_reset_password_dialog_title)
                    .setCancelable(false)
                    .setPositiveButton(
                            android.R.string.yes,
                            (dialog, which) -> activity.onResetConfirmed(dialog, which))
                    .setNegativeButton(android.R.string.no, CancelClickListener.INSTANCE);
            AlertDialog alert = builder.create();
            alert.show();
        }

        return true;
    }
}
