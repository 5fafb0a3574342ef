/*
 * Asks the user whether to set up a proxy. The setup button starts the proxy settings activity
 * named by the IptvApplication instance, and cancel just closes the dialog.
 */
package ru.bellevio.android.iptv.common.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import free.load.dimon.tv.R;

import ru.bellevio.android.iptv.common.IptvApplication;

public class ProxySettingsDialogFragment extends DialogFragment {

    public static final int DEFAULT_VALUE = 0;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_proxy_title)
                .setMessage(R.string.dialog_proxy_message)
                .setPositiveButton(R.string.dialog_proxy_button_setup, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FragmentActivity activity = getActivity();
                        // The target activity class comes from IptvApplication for this activity,
                        // not from a class fixed in this dialog.
                        startActivity(new Intent(activity, IptvApplication.get(activity).getProxySettingsActivityClass()));
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    // Empty handler, because the AlertDialog closes itself on any button press.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .create();
    }

}
