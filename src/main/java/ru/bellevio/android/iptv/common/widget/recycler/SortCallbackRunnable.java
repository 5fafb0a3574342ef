/*
 * Runnable handed to the ChannelStore batch after a manual sort save; running it reports the
 * finished drag of the given holder to the controller's listener.
 */
package ru.bellevio.android.iptv.common.widget.recycler;

import androidx.recyclerview.widget.RecyclerView;

class SortCallbackRunnable implements Runnable {
    final ManualSortController manualSortController;
    final RecyclerView.ViewHolder holder;

    SortCallbackRunnable(ManualSortController manualSortController, RecyclerView.ViewHolder holder) {
        this.manualSortController = manualSortController;
        this.holder = holder;
    }

    @Override
    public void run() {
        manualSortController.listener.onDragFinished(holder);
    }
}
