/*
 * Performs one refresh tick on the UI thread: takes a new current time and rebinds every day list
 * so the progress bars move.
 */
package ru.bellevio.android.iptv.common.tvg;

class ScheduleRefresher implements Runnable {

    final ScheduleFragment owner;

    ScheduleRefresher(ScheduleFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.lastUpdate = System.currentTimeMillis();
        ScheduleFragment.SchedulePagerAdapter.notifyAdapters(owner.pagerAdapter);
    }
}
