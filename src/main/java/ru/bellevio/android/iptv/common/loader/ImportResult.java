package ru.bellevio.android.iptv.common.loader;

import java.util.List;

/**
 * The outcome of a config import: whether it succeeded, and the messages to show.
 */
public class ImportResult {
    public final Boolean success;
    public final List<String> messages;

    public ImportResult(Boolean success, List<String> messages) {
        this.success = success;
        this.messages = messages;
    }
}
