/*
 * Stateless dialog button handler that cancels whichever dialog it is attached to, shared as a
 * single instance behind a private constructor.
 */
package ru.bellevio.android.iptv.common.preference;

import android.content.DialogInterface;

public final class CancelClickListener implements DialogInterface.OnClickListener {

    public static final CancelClickListener INSTANCE = new CancelClickListener();

    private CancelClickListener() {}

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
