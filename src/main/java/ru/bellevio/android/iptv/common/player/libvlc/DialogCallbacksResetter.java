/*
 * Shared stateless consumer that sets the given LibVLC instance's dialog callbacks to null, the
 * same effect as the clearer consumer.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import androidx.core.util.Consumer;

import org.videolan.libvlc.Dialog;
import org.videolan.libvlc.interfaces.ILibVLC;

public final class DialogCallbacksResetter implements Consumer<ILibVLC> {

    public static final DialogCallbacksResetter INSTANCE = new DialogCallbacksResetter();

    private DialogCallbacksResetter() {
    }

    @Override
    public void accept(ILibVLC libVLC) {
        Dialog.setCallbacks(libVLC, null);
    }

}
