/*
 * Dismisses the sleep timer dialog on any touch it receives, allowing state loss, and consumes the
 * event by returning true.
 */
package ru.bellevio.android.iptv.common.player.sleeptimer;

import android.view.MotionEvent;
import android.view.View;

public final class DismissTouchListener implements View.OnTouchListener {
    public final SleepTimerDialog fragment;

    public DismissTouchListener(SleepTimerDialog sleepTimerDialog) {
        this.fragment = sleepTimerDialog;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        this.fragment.dismissAllowingStateLoss();
        return true;
    }
}
