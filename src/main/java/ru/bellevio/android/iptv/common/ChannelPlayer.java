package ru.bellevio.android.iptv.common;

import androidx.annotation.Nullable;

import ru.bellevio.android.iptv.common.dialog.DialogShower;
import ru.bellevio.android.iptv.common.player.playback.PlaybackRequest;
import ru.bellevio.android.iptv.common.widget.recycler.ChannelCursorAdapter;

/**
 * A screen that plays channels: it selects and plays them, asks for their guide and shows the
 * dialogs that playing needs.
 */
public interface ChannelPlayer {
    DialogShower getDialogShower();

    long getChannelId();

    void select(long id, String tvgId);

    void play(PlaybackRequest request);

    @Nullable
    ChannelCursorAdapter.NameListener getNameListener();

    void requestTvg(long id, int position, String tvgId, boolean all);

    boolean isBusy();

    boolean isLocked();
}
