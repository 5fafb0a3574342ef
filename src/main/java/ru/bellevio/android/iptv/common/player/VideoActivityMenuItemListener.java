/*
 * Sends every menu item click to the activity's handler and then returns true, so the click counts
 * as handled.
 */
package ru.bellevio.android.iptv.common.player;

import android.view.MenuItem;

public final class VideoActivityMenuItemListener implements MenuItem.OnMenuItemClickListener {

    public final VideoActivity activity;

    public VideoActivityMenuItemListener(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        activity.handleMenuItem(item);
        return true;
    }

}
