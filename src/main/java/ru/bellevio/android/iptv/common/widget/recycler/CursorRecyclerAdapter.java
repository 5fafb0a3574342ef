/*
 * Adapts a database Cursor to a RecyclerView: the row count is the item count, the "_id" column
 * supplies stable item ids, and the cursor is moved to each bound position before the subclass's
 * bindViewHolder receives it. swapCursor is the one place where the cursor, the id column index
 * and the validity flag change together, and it refreshes the whole list. The cursor that
 * swapCursor returns belongs to the caller, who must close it; closeCursor does this for the
 * current cursor.
 */
package ru.bellevio.android.iptv.common.widget.recycler;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public abstract class CursorRecyclerAdapter extends RecyclerView.Adapter {
	
	private Cursor mCursor = null;

	/**
	 * True only while a non-null cursor is installed; every read checks it first, so an adapter
	 * with no cursor reports zero items.
	 */
	private boolean mDataValid = false;
    
    /**
     * Index of "_id" in the current cursor, or -1 when no cursor is installed.
     */
    private int mRowIdColumn = -1;
    
    public CursorRecyclerAdapter(Cursor cursor) {
    	// Stable ids let RecyclerView keep item identity across notifyDataSetChanged; the ids come
    	// from getItemId.
    	setHasStableIds(true);
    }
    
    public void closeCursor(Cursor cursor) {
    	// Detaching through swapCursor refreshes the list to empty before the old cursor is
    	// closed.
    	Cursor old = swapCursor(null);
    	if (old != null)
    		old.close();
    }
    
    public Cursor getCursor() {
        return mCursor;
    }
    
    public Cursor getItem(int position) {
    	// Hands back the shared cursor moved to that row, so the result is only meaningful until
    	// the cursor is moved again.
    	if (mDataValid && mCursor != null && position != RecyclerView.NO_POSITION && mCursor.moveToPosition(position)) {
    		return mCursor;
    	}
    	return null;
    }

	public abstract void bindViewHolder(@NonNull RecyclerView.ViewHolder holder, Cursor cursor);
	    
	public Cursor swapCursor(Cursor cursor) {
		// Swapping in the cursor already installed returns null, so a caller that closes the
		// result never closes the live cursor.
		if (cursor == mCursor) {
			return null;
		}
		
		Cursor old = mCursor;
		mCursor = cursor;		
		if (cursor != null) {
			// The new cursor must have an "_id" column, or getColumnIndexOrThrow throws
			// IllegalArgumentException.
			mRowIdColumn = cursor.getColumnIndexOrThrow("_id");
		} else {
			mRowIdColumn = -1;
		}
		mDataValid = cursor != null;
		
		notifyDataSetChanged();
		
		return old;
	}

    
	@Override
	public int getItemCount() {
		if (mDataValid && mCursor != null) {
			return mCursor.getCount();
		} else {
			return 0;
		}
	}
	
    @Override
    public long getItemId(int position) {
        if (mDataValid && mCursor != null && mCursor.moveToPosition(position)) {
        	return mCursor.getLong(mRowIdColumn);
        } else {
            // With no cursor, or a row that cannot be reached, the id is 0.
            return 0;
        }
    }

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Binding without a valid cursor, or at a row the cursor cannot reach, is treated as a
        // programming error and throws.
        if (mDataValid) {
            if (mCursor.moveToPosition(position)) {
            	bindViewHolder(holder, mCursor);
            } else {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }
        } else {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
	}
}
