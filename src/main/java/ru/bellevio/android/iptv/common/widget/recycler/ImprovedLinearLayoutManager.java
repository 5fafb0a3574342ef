/*
 * Linear layout manager that turns rapid series of child scroll requests into instant jumps
 * instead of smooth scrolls. It compares each request with the time of the last successful scroll.
 */
package ru.bellevio.android.iptv.common.widget.recycler;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ImprovedLinearLayoutManager extends LinearLayoutManager {
    private long lastScrollTime = 0L;

    public ImprovedLinearLayoutManager(Context context) {
        super(context);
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

        // For example, a previous scroll at 5000 ms and a request at 5060 ms give a delta of 60,
        // so the jump is immediate. The first request sees a delta equal to the current time and
        // keeps its own flag.
        if (delta > 0 && delta < 100) {
            immediate = true;
        }

        boolean result = super.requestChildRectangleOnScreen(parent, child, rect, immediate, focusedChildVisible);
        // Only successful scrolls restart the 100 ms window.
        if (result) {
            lastScrollTime = now;
        }
        return result;
    }
}
