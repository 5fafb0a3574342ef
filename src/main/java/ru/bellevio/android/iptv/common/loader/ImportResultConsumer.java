package ru.bellevio.android.iptv.common.loader;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.PlaybackSessionHolder;

/**
 * Stateless consumer shared through a single instance; it casts its argument to a session holder.
 */
public final class ImportResultConsumer implements Consumer {
    public static final ImportResultConsumer INSTANCE = new ImportResultConsumer();

    private ImportResultConsumer() {}

    @Override
    public final void accept(Object req) {
        PlaybackSessionHolder holder = (PlaybackSessionHolder) req;
        int loaderId = ChannelLoaderCallbacks.Defaults.LOADER_ID;
    }
}
