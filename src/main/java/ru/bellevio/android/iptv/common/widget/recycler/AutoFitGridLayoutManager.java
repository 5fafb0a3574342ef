/*
 * Grid layout manager that picks its column (or row) count from the available space and a fixed
 * cell size, and turns bursts of child scroll requests into instant jumps. The span count is set
 * once, on the first layout pass, before the normal grid layout runs. Scroll timing is kept in one
 * timestamp that each request reads and only successful scrolls update.
 */
package ru.bellevio.android.iptv.common.widget.recycler;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class AutoFitGridLayoutManager extends GridLayoutManager {

    /**
     * Cell size in pixels along the cross axis; the span count is the available space divided by
     * this value.
     */
    private int columnWidth;
    /**
     * Cleared after the first layout pass, so later size changes keep the span count chosen then.
     */
    private boolean firstLayoutPending = true;
    private long lastScrollTime = 0L;

    public AutoFitGridLayoutManager(Context context, int columnWidth) {
        super(context, 1);
        this.columnWidth = columnWidth;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (firstLayoutPending) {
            int dimension;

            if (getOrientation() == VERTICAL) {
                dimension = getWidth() - getPaddingRight() - getPaddingLeft();
            } else {
                dimension = getHeight() - getPaddingTop() - getPaddingBottom();
            }

            // Integer division rounds down and the count never drops below one. For example, 1000
            // px wide with 20 px padding on each side gives 960 / 300 = 3 columns, while 250 px of
            // space with 300 px cells still gives 1.
            setSpanCount(Math.max(1, dimension / columnWidth));
            firstLayoutPending = false;
        }

        super.onLayoutChildren(recycler, state);
    }

    @Override
    public boolean requestChildRectangleOnScreen(@NonNull RecyclerView parent,
                                                 @NonNull View child,
                                                 @NonNull Rect rect,
                                                 boolean immediate,
                                                 boolean focusedChildVisible) {

        // Requests arriving in quick succession scroll immediately
        long now = System.currentTimeMillis();
        long delta = now - lastScrollTime;

        // Only a request within 100 ms of the last successful scroll is forced immediate. The
        // first request sees a delta equal to the current time, so it keeps its own flag, and a
        // delta of zero is not forced either.
        if (delta > 0 && delta < 100) {
            immediate = true;
        }

        boolean result = super.requestChildRectangleOnScreen(parent, child, rect, immediate, focusedChildVisible);
        // The timestamp moves only when a scroll actually happened, so refused requests don't
        // extend the burst window.
        if (result) {
            lastScrollTime = now;
        }
        return result;
    }
}
