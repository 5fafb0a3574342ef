/*
 * Supplier that loads TV guide data for one playback request through loadTvg on the
 * PlaylistController instance, keeping the listener that created it next to the request.
 */
package ru.bellevio.android.iptv.common;

import androidx.core.util.Supplier;

import ru.bellevio.android.iptv.common.player.playback.PlaybackRequest;

public final class ResultSupplier implements Supplier {

    public final PlaybackController.TvgUpdateListener owner;

    public final PlaybackRequest source;

    public ResultSupplier(PlaybackController.TvgUpdateListener owner, PlaybackRequest item) {
        this.owner = owner;
        source = item;
    }

    public final Object get() {
        // Delegates to the PlaybackController enclosing the listener.
        return PlaybackController.getInstance().loadTvg(source);
    }
}
