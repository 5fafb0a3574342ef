/*
 * Stateless DialogInterface click listener; the private constructor keeps INSTANCE the only
 * object, shared wherever a listener is required.
 */
package ru.bellevio.android.iptv.common.parent;

import android.content.DialogInterface;

public final class NoOpDialogListener implements DialogInterface.OnClickListener {

    public static final NoOpDialogListener INSTANCE = new NoOpDialogListener();

    private NoOpDialogListener() {
    }

    /**
     * Does nothing when clicked.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
