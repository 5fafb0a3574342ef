/*
 * Runs on the fragment's executor thread and passes refresh() to the UI thread. It does nothing
 * once the fragment has no activity.
 */
package ru.bellevio.android.iptv.common.player.tvg;

import android.app.Activity;

public final class ScrollToCurrentRunnable implements Runnable {
    public final PlayerScheduleFragment fragment;

    public ScrollToCurrentRunnable(PlayerScheduleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> fragment.refresh());
        }

    }
}
