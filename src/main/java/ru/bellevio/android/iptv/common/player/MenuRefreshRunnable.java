/*
 * Invalidates the options menu of the fragment's host activity so that the menu is rebuilt.
 */
package ru.bellevio.android.iptv.common.player;

import android.app.Activity;

public final class MenuRefreshRunnable implements Runnable {
    public final MediaControllerFragment fragment;

    public MenuRefreshRunnable(final MediaControllerFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        Activity activity = fragment.getActivity();
        // getActivity returns null once the fragment is detached; in that case the run does
        // nothing.
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }
}
