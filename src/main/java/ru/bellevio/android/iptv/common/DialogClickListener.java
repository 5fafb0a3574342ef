package ru.bellevio.android.iptv.common;

import android.view.View;

import ru.bellevio.android.iptv.common.util.ActivityUtils;

public final class DialogClickListener implements android.view.View.OnClickListener {

    public final PlaylistDialog dialog;

    public DialogClickListener(PlaylistDialog dialog) {
        this.dialog = dialog;
    }

    public final void onClick(View view) {
        // Opens the launcher for this dialog, with the dialog's request code.
        ActivityUtils.Launcher.startForResult(dialog, PlaylistDialog.REQUEST_PICK_CONFIG);
    }
}
