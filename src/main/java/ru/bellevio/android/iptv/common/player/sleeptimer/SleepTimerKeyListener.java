/*
 * Key handler for the sleep timer dialog that lets the D-pad mark a focused number picker as
 * selected and clear that mark. Centre or Enter flips the focused picker's selected state. Back
 * first clears a selected picker and otherwise reaches the dialog's normal back handling.
 */
package ru.bellevio.android.iptv.common.player.sleeptimer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;

import ru.bellevio.android.iptv.common.widget.SelectableNumberPicker;

public final class SleepTimerKeyListener implements DialogInterface.OnKeyListener {
    public final SleepTimerDialog fragment;

    public SleepTimerKeyListener(SleepTimerDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        int action = keyEvent.getAction();
        boolean handled = true;
        boolean toggled = false;
        // Only key-down is acted on. Key-up falls through and returns false.
        if (action == KeyEvent.ACTION_DOWN) {
            // When focus is elsewhere, such as on a button, toggled stays false and the key is
            // left to the dialog.
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                Dialog dialog = fragment.getDialog();
                if (dialog != null) {
                    View currentFocus = dialog.getCurrentFocus();
                    if (currentFocus instanceof SelectableNumberPicker) {
                        currentFocus.setSelected(!currentFocus.isSelected());
                        toggled = true;
                    }
                } else {
                    handled = false;
                }
                if (!handled) {
                    return false;
                }
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                Dialog backDialog = fragment.getDialog();
                if (backDialog == null) {
                    handled = false;
                } else {
                    View backFocus = backDialog.getCurrentFocus();
                    // Back is consumed only to clear a selected picker; otherwise false lets the
                    // dialog handle the key.
                    if (!(backFocus instanceof SelectableNumberPicker) || !backFocus.isSelected()) {
                        handled = false;
                    } else {
                        backFocus.setSelected(false);
                    }
                }
                if (handled) {
                    return true;
                }
            }
        }
        // True only when a picker was toggled on this key-down.
        return toggled;
    }
}
