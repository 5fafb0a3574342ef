package ru.bellevio.android.iptv.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import free.load.dimon.tv.R;
import ru.bellevio.android.iptv.common.loader.ConfigImportLoader;
import ru.bellevio.android.iptv.common.loader.ImportResult;
import ru.bellevio.android.iptv.common.util.ActivityUtils;

/**
 * Imports a settings file: asks whether the imported playlists or the existing ones come first,
 * then its button picks the file (request 103), which the import loader applies; its messages, or
 * a done message, are shown.
 */
public class PlaylistDialog extends DialogFragment {
    static final int REQUEST_PICK_CONFIG = 103;

    /** PlaylistSyncer's mode: 1 puts the imported playlists first, 2 after the existing ones. */
    private int importMode = 1;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Button open = new Button(requireContext());
        open.setText(R.string.select_file);
        open.setOnClickListener(new DialogClickListener(this));
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.import_settings)
                .setSingleChoiceItems(R.array.import_mode_names, importMode - 1, (d, which) -> importMode = which + 1)
                .setView(open)
                .setNegativeButton(R.string.button_cancel, null)
                .create();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_CONFIG) {
            ActivityUtils.instance.onActivityResult(requireActivity(), requestCode, resultCode, data);
        } else if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            LoaderManager.getInstance(this).restartLoader(REQUEST_PICK_CONFIG, null, new ImportCallbacks(data.getData()));
        }
    }

    private class ImportCallbacks implements LoaderManager.LoaderCallbacks<Object> {
        private final Uri uri;

        ImportCallbacks(Uri uri) {
            this.uri = uri;
        }

        @NonNull
        @Override
        public Loader<Object> onCreateLoader(int id, Bundle args) {
            return new ConfigImportLoader(requireContext(), uri, importMode);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Object> loader, Object data) {
            ImportResult result = (ImportResult) data;
            StringBuilder text = new StringBuilder();
            if (result.messages != null) {
                for (String message : result.messages) {
                    if (message != null) text.append(text.length() > 0 ? "\n" : "").append(message);
                }
            }
            Context context = requireContext().getApplicationContext();
            Toast.makeText(context, text.length() > 0 ? text : context.getString(R.string.import_done),
                    Toast.LENGTH_LONG).show();
            dismiss();
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Object> loader) {
        }
    }
}
