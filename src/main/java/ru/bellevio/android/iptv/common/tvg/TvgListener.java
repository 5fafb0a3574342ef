/*
 * Receives the loader's tracker array: as changed when programs should be fetched, as removed when
 * its set is dropped or stopped.
 */
package ru.bellevio.android.iptv.common.tvg;

import android.content.Context;

public abstract class TvgListener {

    protected final Context context;

    protected TvgListener(Context context) {
        this.context = context;
    }

    public abstract void onSourcesChanged(ChannelProgramTracker[] sources);
    public abstract void onSourcesRemoved(ChannelProgramTracker[] sources);
}
