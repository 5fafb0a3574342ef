package ru.bellevio.android.iptv.common.analytics;

import android.os.Bundle;

/**
 * Receives a tag and its Bundle of event data.
 */
public interface Tracker {
    void track(String tag, Bundle bundle);
}
