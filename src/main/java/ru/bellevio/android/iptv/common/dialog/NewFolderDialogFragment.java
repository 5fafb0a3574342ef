/*
 * Asks for a new folder name. On OK it passes the text to the host activity's createFolder, and
 * Cancel only closes the dialog. The host must be a SelectDirectoryActivity, because the OK
 * handler casts getActivity to that type.
 */
package ru.bellevio.android.iptv.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import free.load.dimon.tv.R;

import ru.bellevio.android.iptv.common.SelectDirectoryActivity;

public class NewFolderDialogFragment extends DialogFragment {

    /**
     * Kept as a field so the OK handler can find the EditText when the button is pressed.
     */
    private View contentView;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = layoutInflater.inflate(R.layout.dialog_new_folder, null);

        return new AlertDialog.Builder(getActivity())
                .setView(contentView)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // The text is read at click time and passed on unchanged, so an
                                // empty or blank name still reaches createFolder.
                                EditText etFolder = (EditText) contentView.findViewById(R.id.new_folder);
                                ((SelectDirectoryActivity) getActivity()).createFolder(etFolder.getText().toString());
                            }
                        }
                ).create();
    }
}
