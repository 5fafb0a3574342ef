/*
 * Lets the user reorder a favorites list by dragging and saves the result as per-channel sort ids.
 * A positions list maps each display index to a cursor row: the adapter reads it through
 * getPosition, onMove reorders it, and clearView writes it to ChannelStore when the drag ends.
 * attach installs the ItemTouchHelper, the long-click drag trigger and a persistent snackbar whose
 * done action turns manual sort off; detach undoes all three. The adapter creates and drops
 * controllers and calls resetPositions whenever its cursor changes.
 */
package ru.bellevio.android.iptv.common.widget.recycler;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import free.load.dimon.tv.R;

import java.util.ArrayList;
import java.util.List;

import ru.bellevio.android.iptv.common.provider.ChannelStore;

public class ManualSortController {
    private static final String TAG = ManualSortController.class.getSimpleName();

    private ItemTouchHelper touchHelper;
    final ChannelCursorAdapter adapter;
    private final Context context;
    private RecyclerView recyclerView;
    /**
     * Maps display index to cursor row; its size must match the adapter's item count, which
     * resetPositions ensures.
     */
    private List positions;
    private Snackbar snackbar;
    /**
     * Told of each move and, after a save, of the finished drag; may be null.
     */
    DragListener listener;

    public ManualSortController(Context context, ChannelCursorAdapter adapter) {
        this.adapter = adapter;
        this.context = context;

        resetPositions();
    }

    Integer getPosition(int position) {
        return (Integer) positions.get(position);
    }

    class DragSortCallback extends ItemTouchHelper.Callback {
        /**
         * Set by onMove and cleared once the drop is handled, so picking a row up and releasing it
         * without movement saves nothing.
         */
        private boolean moved;

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            final int dragFlags = adapter.getDragFlags();
            return makeMovementFlags(dragFlags, 0);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            viewHolder.itemView.setSelected(false);

            if (moved) {
                // Persist the new order; nothing is saved if a position can't be read.
                final ArrayList currentPositions = new ArrayList(positions);
                final ChannelStore channelStore = new ChannelStore(context);
                final ChannelStore.BatchBuilder batchBuilder = channelStore.new BatchBuilder();
                final Cursor cursor = adapter.getCursor();
                boolean complete = true;

                for (int i = 0, size = currentPositions.size(); i < size; i++) {
                    if (!cursor.moveToPosition((Integer) currentPositions.get(i))) {
                        Log.e(TAG, "Can't move to position " + i + " for some reason");
                        complete = false;
                        break;
                    } else {
                        // Only rows whose stored sort id differs from their new display index are
                        // written. Example: order [1, 2, 0] with stored ids 0, 1, 2 writes 0 for
                        // row 1, 1 for row 2 and 2 for row 0.
                        if (adapter.readSortId(cursor) != i) {
                            batchBuilder.add(adapter.readName(cursor), adapter.readUrl(cursor), i);
                        }
                    }
                }

                if (complete) {
                    // The finish callback is registered only when a listener exists at drop time.
                    if (listener != null) {
                        batchBuilder.withCallback(new SortCallbackRunnable(ManualSortController.this, viewHolder));
                    }

                    batchBuilder.commit();
                }

                moved = false;
            }
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // Framework long-press drag is on whenever the list has more than one row;
            // dragItemListener also starts drags from long clicks.
            return adapter.getItemCount() > 1;
        }

        @Override
        public synchronized boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            moved = true;

            if (listener != null) {
                listener.onDragStarted(viewHolder);
            }

            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();
            // Moves the mapping entry; for example, [0, 1, 2, 3] moved from 0 to 2 becomes [1, 2,
            // 0, 3].
            Integer old = (Integer) positions.remove(fromPosition);
            positions.add(toPosition, old);
            adapter.notifyItemMoved(fromPosition, toPosition);

            // Clears the selected look on every other holder found by item id, so only the dragged
            // row stays highlighted.
            for (int i = 0; i < adapter.getItemCount(); i++) {
                long itemId = adapter.getItemId(i);
                RecyclerView.ViewHolder holder = ManualSortController.this.recyclerView.findViewHolderForItemId(itemId);
                if (holder != null && holder != viewHolder) {
                    holder.itemView.setSelected(false);
                }
            }
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // Highlights the row when a drag starts; clearView removes the highlight.
            if (viewHolder != null && actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                viewHolder.itemView.setSelected(true);
            }

            super.onSelectedChanged(viewHolder, actionState);
        }
    }

    public interface DragListener {
        void onDragStarted(RecyclerView.ViewHolder viewHolder);
        void onDragFinished(RecyclerView.ViewHolder viewHolder);
    }

    /**
     * Registered on the adapter while attached: plain clicks pass through, and long clicks start a
     * drag and are consumed when there is more than one row.
     */
    private ChannelCursorAdapter.ItemClickListener dragItemListener = new ChannelCursorAdapter.ItemClickListener() {
        @Override
        public boolean onItemClick(Object vh, View view) {
            return false;
        }

        @Override
        public boolean onItemLongClick(Object vh) {
            ChannelViewHolder holder = (ChannelViewHolder) vh;
            if (adapter.getItemCount() > 1) {
                touchHelper.startDrag(holder);
                return true;
            }
            return false;
        }
    };

    /**
     * Creates a fresh ItemTouchHelper on each call. The snackbar shows only with more than one row
     * and only if none is already shown; it stays until detach or its done action.
     */
    void attach(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        touchHelper = new ItemTouchHelper(new DragSortCallback());
        touchHelper.attachToRecyclerView(recyclerView);
        adapter.addItemListener(dragItemListener);

        if (adapter.getItemCount() > 1 && snackbar == null) {
            snackbar = Snackbar
                    .make(this.recyclerView, R.string.manual_sort_message, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.button_done, new SortDoneClickListener(this));
            snackbar.show();
        }
    }

    void resetPositions() {
        int count = adapter.getItemCount();
        positions = new ArrayList(count);
        for (int i = 0; i < count; i++) positions.add(i);
    }

    /**
     * Expects attach to have run first, since it dereferences touchHelper.
     */
    void detach() {
        touchHelper.attachToRecyclerView(null);
        touchHelper = null;
        adapter.removeItemListener(dragItemListener);
        recyclerView = null;

        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
    }

    public void setListener(DragListener listener) {
        this.listener = listener;
    }
}
