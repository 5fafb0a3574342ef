package ru.bellevio.android.iptv.common.widget.recycler;

import android.database.Cursor;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Rebinds program data in place for visible rows without notifying the adapter, so the rows are
 * not recreated.
 */
public final class VisibleRowsRebindRunnable implements Runnable {
    public VisibleRowsRebindRunnable(ProgramCursorAdapter programCursorAdapter,
                                     RecyclerView recyclerView) {
        this.adapter = programCursorAdapter;
        this.recyclerView = recyclerView;
    }

    @Override 
    public final void run() {
        ProgramCursorAdapter programCursorAdapter = this.adapter;
        RecyclerView recyclerView = this.recyclerView;
        Cursor cursor = programCursorAdapter.getCursor();
        // Every child is cast to EpgViewHolder, so this only suits lists whose holders all extend
        // it.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View childAt = recyclerView.getChildAt(i);
            if (childAt != null) {
                EpgViewHolder epgViewHolder = (EpgViewHolder) recyclerView.getChildViewHolder(childAt);
                if (epgViewHolder == null) {
                } else {
                    int adapterPosition = epgViewHolder.getAdapterPosition();
                    // A NO_POSITION (-1) holder, or one beyond the cursor end, makes
                    // moveToPosition fail and is skipped. A null cursor would throw here.
                    if (cursor.moveToPosition(adapterPosition)) {
                        epgViewHolder.bindProgram(programCursorAdapter.getProgram(adapterPosition), cursor);
                    }
                }
            }
        }
    }

    public final ProgramCursorAdapter adapter;
    public final RecyclerView recyclerView;
}
