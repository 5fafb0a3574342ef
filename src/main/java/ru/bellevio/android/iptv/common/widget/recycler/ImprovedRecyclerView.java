/*
 * RecyclerView that swaps itself with sibling empty and secondary views based on the adapter's
 * item count. It also supplies context-menu info for the long-pressed item and adjusts focus
 * entry, pointer scrolling, scroll-bar wake-up and view caching. An observer on the current
 * adapter, visibility changes and the view setters all re-run updateEmptyState. showEmptyState
 * pins the empty view by tagging it TRUE, and updateEmptyState leaves the views alone while the
 * list is empty and that tag is set.
 */
package ru.bellevio.android.iptv.common.widget.recycler;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ImprovedRecyclerView extends RecyclerView {

    private View emptyView;
    /**
     * Filled by showContextMenuForChild just before the menu is built, then returned by
     * getContextMenuInfo.
     */
    private ContextMenu.ContextMenuInfo contextMenuInfo;

    /**
     * Listens only for full changes, inserts and removals, the notifications that can change the
     * item count.
     */
    private final AdapterDataObserver mAdapterObserver =
            new AdapterDataObserver() {
                @Override
                public void onChanged() {
                    updateEmptyState();
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    updateEmptyState();
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    updateEmptyState();
                }
            };

    /**
     * Shown in place of the list when the adapter is empty and the empty view isn't pinned.
     */
    private View secondaryView;

    public ImprovedRecyclerView(Context context) {
        super(context);
    }

    public ImprovedRecyclerView(Context context,
                                AttributeSet attrs) {
        super(context, attrs);
    }

    public ImprovedRecyclerView(Context context,
                                AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean awakenScrollBars(int startDelay, boolean invalidate) {
        // Calls whose delay is exactly four times the default fade delay show no scroll bars and
        // return false; any other delay gets the default behaviour.
        if (startDelay == (super.getScrollBarDefaultDelayBeforeFade() * 4)) {
            return false;
        } else {
            return super.awakenScrollBars(startDelay, invalidate);
        }
    }

    private void updateEmptyState() {

        if (getAdapter() != null) {
            int count = getAdapter().getItemCount();
            boolean showEmptyView = (count == 0);

            // Skipped only when the list is empty and showEmptyState has pinned the empty view.
            // Otherwise the empty view is hidden and the item count decides the rest. For example,
            // a count of 0 with no pin hides the list and shows the secondary view, while a count
            // of 3 shows the list and hides both other views.
            if (!showEmptyView || emptyView == null || !Boolean.TRUE.equals(emptyView.getTag())) {

                if (emptyView != null) {
                    emptyView.setVisibility(View.GONE);
                }

                if (secondaryView != null) {
                    secondaryView.setVisibility(showEmptyView ? VISIBLE : GONE);
                }

                updateRvVisibility(showEmptyView);
            }
        }
    }

    private void updateRvVisibility(boolean showEmptyView) {
        super.setVisibility(showEmptyView ? GONE : VISIBLE);
    }

    /**
     * The view is added to this list's parent only if the list already has a ViewGroup parent.
     * Called before the list is attached, it leaves the view tracked but outside the layout. The
     * view starts hidden until updateEmptyState decides.
     */
    public void setSecondaryView(View view) {

        ViewGroup parent;
        if (getParent() instanceof ViewGroup) {
            parent = (ViewGroup) getParent();
            parent.addView(view);
        }

        secondaryView = view;
        secondaryView.setVisibility(GONE);
        updateEmptyState();
    }

    /**
     * Same attachment rule and initial hiding as setSecondaryView.
     */
    public void setEmptyView(View view) {
        ViewGroup parent ;
        if (getParent() instanceof ViewGroup) {
            parent = (ViewGroup) getParent();
            parent.addView(view);
        }

        emptyView = view;
        emptyView.setVisibility(GONE);
        updateEmptyState();
    }

    /**
     * Pins the empty view: it is shown, the secondary view and the list are hidden, and later
     * empty-count updates keep this state. Does nothing without an empty view.
     */
    public void showEmptyState() {
        if (emptyView != null) {
            emptyView.setTag(Boolean.TRUE);
            emptyView.setVisibility(VISIBLE);
            if (secondaryView != null) {
                secondaryView.setVisibility(GONE);
            }
            updateRvVisibility(true);
        }
    }

    /**
     * Only clears the pin; the views change at the next updateEmptyState, such as the next adapter
     * notification.
     */
    public void hideEmptyState() {
        if (emptyView != null) {
            emptyView.setTag(Boolean.FALSE);
        }
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return contextMenuInfo;
    }

    public boolean onGenericMotionEvent(MotionEvent event) {
        // Wheel and other pointer scroll events are handled and always reported as consumed, so
        // they don't reach parent views.
        if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
            if (event.getAction() == MotionEvent.ACTION_SCROLL) {
                super.onGenericMotionEvent(event);
                return true;
            }
        }

        return super.onGenericMotionEvent(event);
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        // By default - 5 items for each column
        int cacheSize = (layoutManager instanceof GridLayoutManager
                ? ((GridLayoutManager)layoutManager).getSpanCount() * 5
                : 5);

        layoutManager.setInitialPrefetchItemCount(cacheSize);
        getRecycledViewPool().setMaxRecycledViews(0, cacheSize);
    }

    protected boolean onRequestFocusInDescendants(int direction,
                                                  Rect previouslyFocusedRect) {
        int count = this.getChildCount();
        if (count == 0) {
            return false;
        } else {
            // With no previous focus rectangle and horizontal entry, focus goes to the child at
            // the near edge: the leftmost when moving right, the rightmost when moving left.
            // Strict comparisons keep the earliest child on ties.
            if (previouslyFocusedRect == null && (direction == View.FOCUS_RIGHT ||
                    direction == View.FOCUS_LEFT)) {
                View firstMost = getChildAt(0);
                if (direction == View.FOCUS_RIGHT) {
                    for (int i = 0; i != count; i++) {
                        View child = getChildAt(i);
                        if (child.getLeft() < firstMost.getLeft())
                            firstMost = child;
                    }
                } else {
                    for (int i = 0; i != count; i++) {
                        View child = getChildAt(i);
                        if (child.getRight() > firstMost.getRight())
                            firstMost = child;
                    }
                }

                // If that child refuses focus, or the direction is not horizontal, the default
                // search runs.
                boolean success = firstMost.requestFocus(direction, previouslyFocusedRect);
                if (success)
                    return true;
            }
        }

        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateEmptyState();
    }

    public boolean requestChildRectangleOnScreen(View child,
                                                 Rect rect,
                                                 boolean immediate) {

        // Below API 21 every scroll request is made immediate.
        return super.requestChildRectangleOnScreen(child, rect, immediate || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The observer moves from the old adapter to the new one, so only the current adapter
        // drives the empty state.
        Adapter previousAdapter = getAdapter();
        if (previousAdapter != null) {
            previousAdapter.unregisterAdapterDataObserver(mAdapterObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mAdapterObserver);
        }

        updateEmptyState();
    }

    @Override
    public boolean showContextMenuForChild(View child) {

        // Children with no adapter position get no menu.
        int position = getChildAdapterPosition(findContainingItemView(child));
        if (position < 0) {
            return false;
        }

        long itemId = getAdapter().getItemId(position);
        contextMenuInfo = new ItemContextMenuInfo(position, itemId);

        return super.showContextMenuForChild(child);
    }

    /**
     * Menu info carrying the adapter position of the long-pressed item.
     */
    public static class ItemContextMenuInfo implements ContextMenu.ContextMenuInfo {
        public final int position;

        public ItemContextMenuInfo(int position, long id) {
            this.position = position;
        }
    }
}
