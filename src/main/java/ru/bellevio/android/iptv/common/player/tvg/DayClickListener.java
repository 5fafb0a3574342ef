/*
 * Handles a click on a day in the schedule list. Clicking a day that is not already selected shows
 * that day's ProgramAdapter and scrolls to the current program. It then moves the selection to the
 * clicked view and stores the day start in the view model. The clicked view is marked selected in
 * both cases.
 */
package ru.bellevio.android.iptv.common.player.tvg;

import android.view.View;

class DayClickListener implements View.OnClickListener {
    final PlayerScheduleFragment.DayAdapter dayAdapter;
    final PlayerScheduleFragment.ProgramAdapter programAdapter;

    DayClickListener(PlayerScheduleFragment.DayAdapter dayAdapter, PlayerScheduleFragment.ProgramAdapter programAdapter) {
        this.dayAdapter = dayAdapter;
        this.programAdapter = programAdapter;
    }

    @Override
    public void onClick(View v) {
        if (dayAdapter.selectedView != v) {
            // Clearing scrolledView lets scrollToCurrentProgram run again for the newly shown day.
            dayAdapter.scrolledView = null;
            dayAdapter.fragment.programsView.setAdapter(programAdapter);
            dayAdapter.fragment.programsView.setVisibility(View.VISIBLE);
            dayAdapter.scrollToCurrentProgram(dayAdapter.fragment.programsView);

            if (dayAdapter.selectedView != null) {
                dayAdapter.selectedView.setSelected(false);
            }

            dayAdapter.selectedView = v;
            dayAdapter.fragment.viewModel.selectedDayStart = programAdapter.dayStart;
        }

        v.setSelected(true);
    }
}
