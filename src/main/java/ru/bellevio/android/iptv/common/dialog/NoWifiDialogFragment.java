/*
 * Warns that there is no Wi-Fi and offers to open the system Wi-Fi settings or to continue. Each
 * button first saves the "don't show again" choice from the checkbox through AppSettings. Enable
 * then opens the settings screen, and continue only saves.
 */
package ru.bellevio.android.iptv.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import free.load.dimon.tv.R;

import ru.bellevio.android.iptv.common.util.AppSettings;

public class NoWifiDialogFragment extends DialogFragment {
    /**
     * Held as a field so both button handlers can read its state when they are clicked.
     */
    private CheckBox notShowAgainCheckBox;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = layoutInflater.inflate(R.layout.dialog_no_wifi, null);

        notShowAgainCheckBox = (CheckBox) contentView.findViewById(R.id.not_show_again);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_no_wifi_title)
                .setView(contentView)
                .setPositiveButton(R.string.dialog_no_wifi_button_enable, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Inverted: a checked box stores setNoWifiWarningEnabled(false), and an
                        // unchecked box stores true.
                        AppSettings.get(getActivity()).setNoWifiWarningEnabled(!notShowAgainCheckBox.isChecked());
                        // The choice is saved before leaving for the settings screen, so it is
                        // kept even if the user does not return.
                        startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.dialog_no_wifi_button_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same choice is saved here, so the checkbox counts whichever button is
                        // pressed.
                        AppSettings.get(getActivity()).setNoWifiWarningEnabled(!notShowAgainCheckBox.isChecked());
                    }
                })
                .create();
    }

}
