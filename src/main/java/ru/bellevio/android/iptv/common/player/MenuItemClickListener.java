/*
 * Menu click listener that forwards every item to the activity's handleMenuItem and returns true,
 * marking each click as handled.
 */
package ru.bellevio.android.iptv.common.player;

import android.view.MenuItem;

public final class MenuItemClickListener implements MenuItem.OnMenuItemClickListener {

    public final VideoActivity activity;

    public MenuItemClickListener(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        activity.handleMenuItem(item);
        return true;
    }

}
