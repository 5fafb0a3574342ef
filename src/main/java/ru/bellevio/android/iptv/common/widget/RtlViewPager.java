/*
 * Mirrors a ViewPager for right-to-left layouts by rotating the pager and each page 180° around
 * the Y axis. It also remaps left and right paging so D-pad keys and focus moves go to the page
 * that sits on that side on screen. arrowScroll and executeKeyEvent both route through pageLeft
 * and pageRight, which pick next or previous based on the layout direction.
 */
package ru.bellevio.android.iptv.common.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class RtlViewPager extends ViewPager {

    /**
     * Scratch rectangle reused by arrowScroll. Each call overwrites it, so its left value has to
     * be read before the next call.
     */
    private final Rect tmpRect = new Rect();

    public RtlViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds the offsets of each ancestor up to the pager to the child's bounds; callers read only
     * left. For example, a child at left 10 inside a group at left 300 gives 310. A null child
     * yields an empty rect at 0,0.
     */
    private Rect getChildRectInPagerCoordinates(Rect outRect, View child) {
        if (outRect == null) {
            outRect = new Rect();
        }
        if (child == null) {
            outRect.set(0, 0, 0, 0);
            return outRect;
        }
        outRect.left = child.getLeft();
        outRect.right = child.getRight();
        outRect.top = child.getTop();
        outRect.bottom = child.getBottom();

        ViewParent parent = child.getParent();
        while (parent instanceof ViewGroup && parent != this) {
            final ViewGroup group = (ViewGroup) parent;
            outRect.left += group.getLeft();
            outRect.right += group.getRight();
            outRect.top += group.getTop();
            outRect.bottom += group.getBottom();
            parent = group.getParent();
        }
        return outRect;
    }

    /**
     * Animates one page forward and returns true, unless there is no adapter or it is already on
     * the last page. With 3 pages and current 2, it returns false.
     */
    boolean moveToNextPage() {
        final int currentItem = getCurrentItem();
        final PagerAdapter adapter = getAdapter();
        if (adapter != null) {
            if (currentItem < (adapter.getCount() - 1)) {
                setCurrentItem(currentItem + 1, true);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean arrowScroll(int direction) {
        // Focus held by the pager itself, or by a view outside it, is treated as none, so
        // FocusFinder searches from the pager's own bounds.
        View currentFocused = findFocus();
        if (currentFocused == this) {
            currentFocused = null;
        } else if (currentFocused != null) {
            boolean isChild = false;
            for (ViewParent parent = currentFocused.getParent(); parent instanceof ViewGroup;
                 parent = parent.getParent()) {
                if (parent == this) {
                    isChild = true;
                    break;
                }
            }
            if (!isChild) {
                currentFocused = null;
            }
        }

        boolean handled = false;

        View nextFocused = FocusFinder.getInstance().findNextFocus(this, currentFocused, direction);
        if (nextFocused != null && nextFocused != currentFocused) {
            if (direction == View.FOCUS_LEFT) {
                final int nextLeft = getChildRectInPagerCoordinates(tmpRect, nextFocused).left;
                final int currLeft = getChildRectInPagerCoordinates(tmpRect, currentFocused).left;
                // On a left press, a candidate at or right of the current view is not really to
                // its left, for example on another page, so the pager turns a page instead. With
                // next at 1200 and current at 100, it calls pageLeft.
                if (currentFocused != null && nextLeft >= currLeft) {
                    handled = pageLeft();
                } else {
                    handled = nextFocused.requestFocus();
                }
            } else if (direction == View.FOCUS_RIGHT) {
                final int nextLeft = getChildRectInPagerCoordinates(tmpRect, nextFocused).left;
                final int currLeft = getChildRectInPagerCoordinates(tmpRect, currentFocused).left;
                // Mirror case for a right press: a candidate at or left of the current view
                // triggers pageRight instead of a focus move.
                if (currentFocused != null && nextLeft <= currLeft) {
                    handled = pageRight();
                } else {
                    handled = nextFocused.requestFocus();
                }
            }
        } else if (direction == View.FOCUS_LEFT || direction == View.FOCUS_BACKWARD) {
            // If there is nothing further to the left, page left.
            handled = pageLeft();
        } else if (direction == View.FOCUS_RIGHT || direction == View.FOCUS_FORWARD) {
            // If there is nothing further to the right, page right.
            handled = pageRight();
        }
        // The focus-direction sound plays only when a page turned or focus moved.
        if (handled) {
            playSoundEffect(SoundEffectConstants.getContantForFocusDirection(direction));
        }
        return handled;
    }

    @Override
    public boolean executeKeyEvent(@NonNull KeyEvent event) {
        boolean handled = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Alt plus D-pad left or right turns a page directly.
            if (event.hasModifiers(KeyEvent.META_ALT_ON)) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        handled = pageLeft();
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        handled = pageRight();
                        break;
                }
            }
        }
        // If the Alt paging did nothing, for example at the first or last page, or for any other
        // key, the event still goes to ViewPager's own handling.
        return handled || super.executeKeyEvent(event);
    }

    @Override
    public void onRtlPropertiesChanged(int layoutDirection) {
        super.onRtlPropertiesChanged(layoutDirection);
        // Rotating the pager reverses its visual order, and rotating each existing child again
        // turns the page content back so it reads normally.
        if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            setRotationY(180f);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.setRotationY(180f);
            }
        }
    }

    @Override
    public void onViewAdded(View child) {
        // Pages added after the direction was set get the same counter-rotation before being
        // attached.
        if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            child.setRotationY(180f);
        }
        super.onViewAdded(child);
    }

    /**
     * In RTL, pages run right to left, so left means the next page; in LTR it means the previous
     * one. Returns false at either end.
     */
    boolean pageLeft() {
        if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            return moveToNextPage();
        } else {
            final int prevItem = getCurrentItem();
            if (prevItem > 0) {
                setCurrentItem(prevItem - 1, true);
                return true;
            }
        }
        return false;
    }

    /**
     * Counterpart of pageLeft: in RTL, right goes to the previous page, otherwise to the next.
     */
    boolean pageRight() {
        boolean handled = false;
        if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            final int prevItem = getCurrentItem();
            if (prevItem > 0) {
                setCurrentItem(prevItem - 1, true);
                handled = true;
            }
        } else {
            handled = moveToNextPage();
        }
        return handled;
    }
}
