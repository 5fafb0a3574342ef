/*
 * Posts a rebind of the visible rows' program data to the adapter's recycler view. The view is
 * read only when this runs, and nothing happens if the adapter has none at that moment.
 */
package ru.bellevio.android.iptv.common.widget.recycler;

import androidx.recyclerview.widget.RecyclerView;

public final class PostRebindRunnable implements Runnable {
    
    public PostRebindRunnable(ProgramCursorAdapter adapter) {
        this.adapter = adapter;
    }

    @Override 
    public final void run() {
        RecyclerView recyclerView = adapter.recyclerView;
        if (recyclerView != null) {
            recyclerView.post(new VisibleRowsRebindRunnable(adapter, recyclerView));
        }
    }

    public final ProgramCursorAdapter adapter;
}
