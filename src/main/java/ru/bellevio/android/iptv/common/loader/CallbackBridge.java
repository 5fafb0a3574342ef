/*
 * Adapts a PlaylistLoader to the dispatcher's Cancellable interface, so cancelling through the
 * dispatcher cancels the loader's load.
 */
package ru.bellevio.android.iptv.common.loader;

import app.loader.BackgroundDispatcher;

public final class CallbackBridge implements BackgroundDispatcher.Cancellable {
    public final PlaylistLoader target;

    public CallbackBridge(PlaylistLoader target) {
        this.target = target;
    }

    @Override
    public void cancelLoad() {
        target.cancelLoad();
    }
}
