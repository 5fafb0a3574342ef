/*
 * Handler for the stop button: it closes the sleep timer dialog, then cancels any running
 * countdown and its pending shutdown.
 */
package ru.bellevio.android.iptv.common.player.sleeptimer;

import android.view.View;

public final class SleepTimerStopListener implements View.OnClickListener {
    public final SleepTimerDialog fragment;

    public SleepTimerStopListener(SleepTimerDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.dismissAllowingStateLoss();
        SleepTimer.INSTANCE.cancelTimer();
    }
}
