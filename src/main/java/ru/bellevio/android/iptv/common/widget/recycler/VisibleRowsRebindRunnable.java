/*
 * Refreshes the program title and progress of each row attached to the recycler view without a
 * full rebind. For each row it moves the adapter's shared cursor to the holder's position and
 * calls bindProgram.
 */
package ru.bellevio.android.iptv.common.widget.recycler;

import android.database.Cursor;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class VisibleRowsRebindRunnable implements Runnable {
    public VisibleRowsRebindRunnable(ProgramCursorAdapter adapter,
                                     RecyclerView recyclerView) {
        this.adapter = adapter;
        this.recyclerView = recyclerView;
    }

    @Override 
    public final void run() {
        Cursor cursor = adapter.getCursor();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if (child != null) {
                // Assumes each child holder is an EpgViewHolder.
                EpgViewHolder epgViewHolder = (EpgViewHolder) recyclerView.getChildViewHolder(child);
                if (epgViewHolder != null) {
                    int adapterPosition = epgViewHolder.getAdapterPosition();
                    // Holders without a reachable position fail moveToPosition and are skipped;
                    // the shared cursor stays on the last row visited.
                    if (cursor.moveToPosition(adapterPosition)) {
                        epgViewHolder.bindProgram(adapter.getProgram(adapterPosition), cursor);
                    }
                }
            }
        }
    }

    public final ProgramCursorAdapter adapter;
    public final RecyclerView recyclerView;
}
