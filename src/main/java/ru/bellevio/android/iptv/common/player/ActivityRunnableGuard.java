/*
 * Wraps a Runnable so that it runs only while its VideoActivity is not finishing and its lifecycle
 * state is CREATED, STARTED or RESUMED.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.lifecycle.Lifecycle;

public final class ActivityRunnableGuard implements Runnable {
    public final VideoActivity activity;

    public final Runnable action;

    public ActivityRunnableGuard(final VideoActivity activity, final Runnable action) {
        super();

        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void run() {
        // isAtLeast(CREATED) excludes INITIALIZED and DESTROYED; in those states, or while
        // finishing, the action is dropped without notice.
        if (!activity.isFinishing() && activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
            action.run();
        }
    }
}
