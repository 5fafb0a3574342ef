package ru.bellevio.android.iptv.common;

import android.view.View;

import ru.bellevio.android.iptv.common.util.ActivityUtils;

public final class DialogClickListener implements android.view.View.OnClickListener {

    public final PlaylistDialog dialog;

    public DialogClickListener(PlaylistDialog playlistdialog) {
        dialog = playlistdialog;
    }

    public final void onClick(View view) {
        PlaylistDialog playlistdialog = dialog;
        // Opens the launcher for this dialog, with 103 as the request code.
        ActivityUtils.Launcher.startForResult(playlistdialog, 103);
    }
}
