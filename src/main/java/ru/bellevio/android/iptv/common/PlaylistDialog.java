package ru.bellevio.android.iptv.common;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import free.load.dimon.tv.R;
import ru.bellevio.android.iptv.common.util.ActivityUtils;

/**
 * Offers to open a playlist file; the chosen file goes to the file chooser's result handling.
 */
public class PlaylistDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Button open = new Button(requireContext());
        open.setText(R.string.select_file);
        open.setOnClickListener(new DialogClickListener(this));
        return new AlertDialog.Builder(requireContext())
                .setView(open)
                .setNegativeButton(R.string.button_cancel, null)
                .create();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityUtils.instance.onActivityResult(requireActivity(), requestCode, resultCode, data);
    }
}
