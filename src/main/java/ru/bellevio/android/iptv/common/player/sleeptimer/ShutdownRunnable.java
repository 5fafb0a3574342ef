/*
 * Expiry task of the sleep timer: it clears the timer's future and pending ticks, then ends the
 * process with exit status 0.
 */
package ru.bellevio.android.iptv.common.player.sleeptimer;

public final class ShutdownRunnable implements Runnable {
    public final SleepTimer sleepTimer;

    public ShutdownRunnable(SleepTimer sleepTimer) {
        this.sleepTimer = sleepTimer;
    }

    @Override
    public final void run() {
        sleepTimer.cancelTimer();
        System.exit(0);
    }
}
