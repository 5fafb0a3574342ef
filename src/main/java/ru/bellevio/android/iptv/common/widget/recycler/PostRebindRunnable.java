package ru.bellevio.android.iptv.common.widget.recycler;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Defers the rebind: it posts the visible-row rebind only when the adapter is attached to a
 * RecyclerView.
 */
public final class PostRebindRunnable implements Runnable {
    
    public PostRebindRunnable(ProgramCursorAdapter programCursorAdapter) {
        this.adapter = programCursorAdapter;
    }

    @Override 
    public final void run() {
        ProgramCursorAdapter programCursorAdapter = this.adapter;
        RecyclerView recyclerView = programCursorAdapter.recyclerView;
        if (recyclerView != null) {
            recyclerView.post(new VisibleRowsRebindRunnable(programCursorAdapter, recyclerView));
        }
    }

    public final ProgramCursorAdapter adapter;
}
