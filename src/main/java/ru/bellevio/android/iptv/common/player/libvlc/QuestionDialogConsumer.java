/*
 * Answers a VLC question dialog on the player host: an "Insecure site" question is dismissed, a
 * "Performance warning" queues an error event and stops playback, and any other question is left
 * as it is.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;

import org.videolan.libvlc.Dialog;

import ru.bellevio.android.iptv.common.player.PlayerHost;
import ru.bellevio.android.iptv.common.player.dialog.DialogWarningType;
import ru.bellevio.android.iptv.common.player.state.PlayerEvent;

public final class QuestionDialogConsumer implements Consumer<PlayerHost> {

    public final LibVlcPlayer.DialogCallbacks callbacks;
    public final Dialog.QuestionDialog dialog;

    public QuestionDialogConsumer(LibVlcPlayer.DialogCallbacks callbacks, Dialog.QuestionDialog dialog) {
        this.callbacks = callbacks;
        this.dialog = dialog;
    }

    @Override
    public void accept(@NonNull PlayerHost host) {
        DialogWarningType.Warning type;
        // Titles are compared exactly, including case.
        if ("Insecure site".equals(dialog.getTitle())) {
            // The insecure site question is refused: closing it accepts no certificate
            dialog.dismiss();
            type = null;
        } else if ("Performance warning".equals(dialog.getTitle())) {
            type = DialogWarningType.Warning.PerformanceWarning;
        } else {
            type = null;
        }
        // The error is queued rather than dispatched at once, before playback stops; type is null
        // for every other title, so nothing further happens for them.
        if (type == DialogWarningType.Warning.PerformanceWarning) {
            callbacks.player.getEventDispatcher().enqueue(PlayerEvent.Error, false);
            callbacks.player.stopPlayback();
        }
    }

}
