/*
 * Process-wide countdown that ends the app after a chosen number of minutes. startTimer cancels
 * any earlier run, schedules ShutdownRunnable on a single-thread scheduled executor and starts a
 * one-second tick loop on a Handler. Each tick runs the registered listeners while the scheduled
 * delay is still positive. cancelTimer drops both the future and the queued ticks, and the
 * shutdown task calls it before exiting.
 */
package ru.bellevio.android.iptv.common.player.sleeptimer;

import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SleepTimer {

    public static SleepTimer INSTANCE = new SleepTimer();

    // Only 1 thread
    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor();

    /**
     * Null when no countdown is scheduled; getRemainingSeconds and the tick loop read it to tell
     * whether a countdown is live.
     */
    private ScheduledFuture timerFuture;
    private final Runnable timeoutTask = new ShutdownRunnable(this);

    // Tick listener management
    private final List tickListeners = new ArrayList();
    
    // Handler for tick updates
    private final Handler tickHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message message) {
            // Reposts itself one second later only while the countdown is live, so the loop ends
            // by itself once the delay reaches zero or the timer is cancelled.
            if (tickIfActive(SleepTimer.this)) {
                SleepTimer.this.tickHandler.sendEmptyMessageDelayed(0, 1000L);
            }
            return true;
        }
    });

    private SleepTimer() {}

    static boolean tickIfActive(SleepTimer timer) {
        if (timer.timerFuture != null && timer.timerFuture.getDelay(TimeUnit.MILLISECONDS) > 0) {
            // Listeners run from a copy, so a listener that adds or removes listeners during its
            // run does not disturb this loop.
            List listeners = new ArrayList(timer.tickListeners);
            for (Iterator it = listeners.iterator(); it.hasNext();) {
                ((Runnable) it.next()).run();
            }
            return true;
        }
        return false;
    }

    public long getRemainingSeconds() {
        // The conversion to seconds drops the fraction, so 90.6 seconds left reads as 90.
        return timerFuture != null ? timerFuture.getDelay(TimeUnit.SECONDS) : 0;
    }

    public void cancelTimer() {
        if (timerFuture != null) {
            // cancel(true) also interrupts the shutdown task if it is already running.
            timerFuture.cancel(true);
        }
        timerFuture = null;
        tickHandler.removeMessages(0);
    }

    public void startTimer(long minutes) {
        // Cancelling first leaves at most one scheduled shutdown and one tick chain.
        cancelTimer();
        timerFuture = EXECUTOR.schedule(timeoutTask, minutes, TimeUnit.MINUTES);
        // The first tick is sent at once, so listeners update without waiting a second.
        tickHandler.sendEmptyMessage(0);
    }

    public void addTickListener(Runnable listener) {
        tickListeners.add(listener);
    }

    public void removeTickListener(Runnable listener) {
        tickListeners.remove(listener);
    }
}
