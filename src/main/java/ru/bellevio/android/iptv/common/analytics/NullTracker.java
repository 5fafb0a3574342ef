package ru.bellevio.android.iptv.common.analytics;

import android.os.Bundle;

/**
 * Shared no-op Tracker used as the default so callers need no null checks.
 */
public class NullTracker implements Tracker{

    public static Tracker instance = new NullTracker();

    private NullTracker()
    {

    }

    @Override
    public void track(final String tag, final Bundle bundle) {

    }

}
