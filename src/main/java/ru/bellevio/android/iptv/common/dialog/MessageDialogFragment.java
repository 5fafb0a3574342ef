/*
 * Shows a message with an OK button, reading the text from the "MESSAGE_KEY" argument.
 */
package ru.bellevio.android.iptv.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import free.load.dimon.tv.R;

public class MessageDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getContext();

        Bundle bundle = getArguments();
        // With no arguments set, null is returned and no dialog is built.
        if (bundle == null) return null;

        // A missing key gives a null message, so the dialog shows only its OK button.
        String message = bundle.getString("MESSAGE_KEY");

        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(context.getResources().getString(R.string.button_ok), null)
                .create();
    }
}
