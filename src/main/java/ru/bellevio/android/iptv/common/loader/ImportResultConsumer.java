package ru.bellevio.android.iptv.common.loader;

import androidx.core.util.Consumer;

/**
 * Stateless consumer shared through a single instance: the callback of a channel load that nobody
 * waits for, so it ignores the request.
 */
public final class ImportResultConsumer implements Consumer {
    public static final ImportResultConsumer INSTANCE = new ImportResultConsumer();

    private ImportResultConsumer() {}

    @Override
    public final void accept(Object req) {
    }
}
