/*
 * Stateless dialog button handler that dismisses its dialog. The private constructor makes the
 * shared DISMISS constant the only instance.
 */
package ru.bellevio.android.iptv.common.widget;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {

    public static final DismissClickListener DISMISS = new DismissClickListener();

    private DismissClickListener() {}

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
