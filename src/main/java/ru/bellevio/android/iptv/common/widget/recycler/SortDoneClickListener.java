/*
 * Done action of the manual sort snackbar: turns manual sort off through the adapter, which
 * detaches the controller and dismisses the snackbar.
 */
package ru.bellevio.android.iptv.common.widget.recycler;

import android.view.View;

class SortDoneClickListener implements View.OnClickListener {
    final ManualSortController manualSortController;

    SortDoneClickListener(ManualSortController manualSortController) {
        this.manualSortController = manualSortController;
    }

    @Override
    public void onClick(View v) {
        manualSortController.adapter.updateManualSort(false);
    }
}
