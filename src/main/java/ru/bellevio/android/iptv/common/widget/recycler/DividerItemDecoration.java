/*
 * Draws the theme's list divider drawable between items of a vertical or horizontal linear
 * RecyclerView. getItemOffsets reserves a gap after every item equal to the divider's intrinsic
 * size, and onDraw paints the divider into that gap. The drawing follows each child's margins and
 * translation, so dividers move with animated items. The orientation is fixed at construction and
 * should match the layout manager's.
 */
package ru.bellevio.android.iptv.common.widget.recycler;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

	/**
	 * Single theme attribute read in the constructor; it sits at index 0 of the resulting
	 * TypedArray.
	 */
	private static final int[] ATTRS = new int[] { android.R.attr.listDivider };

	private Drawable mDivider;
	private int mOrientation;

    public DividerItemDecoration(Context context, int orientation) {
        TypedArray a = context.obtainStyledAttributes(ATTRS);
        mDivider = a.getDrawable(0);
        // The drawable is taken before the TypedArray is recycled, since the array must not be
        // read afterwards.
        a.recycle();
        // Only LinearLayoutManager's two orientation constants are accepted; any other value fails
        // at construction.
        if ((orientation != LinearLayoutManager.HORIZONTAL) && (orientation != LinearLayoutManager.VERTICAL))
        	throw new IllegalArgumentException("invalid orientation");
        mOrientation = orientation;
    }

	@Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    	// Vertical lists reserve the divider's height below each item, and horizontal lists
    	// reserve its width to the right. Every item gets the gap, the last one included.
    	if (mOrientation == LinearLayoutManager.VERTICAL)
    		outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
    	else
    		outRect.set(0, 0, mDivider.getIntrinsicWidth(), 0);			
    }
	
	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		if (mOrientation == LinearLayoutManager.VERTICAL) {
	        // The divider spans the list's width inside its left and right padding.
	        int left = parent.getPaddingLeft();
	        int right = parent.getWidth() - parent.getPaddingRight();
	
	        int childCount = parent.getChildCount();
	        for (int i = 0; i < childCount; i++) {
	            View child = parent.getChildAt(i);
	
	            ViewGroup.MarginLayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
	
	            // Starts just below the child's bottom margin. Example: bottom 200, margin 4 and
	            // translationY 10.4 give top 214, and a 2 px divider ends at 216. Adding the
	            // translation keeps the divider attached to an item while it animates.
	            int top = child.getBottom() + params.bottomMargin;
	            top += Math.round(ViewCompat.getTranslationY(child));
	            int bottom = top + mDivider.getIntrinsicHeight();
	
	            mDivider.setBounds(left, top, right, bottom);
	            mDivider.draw(c);
	        }
		} else {	
	        // Mirrors the vertical case: the divider spans the height inside the padding and sits
	        // right of each child's right margin, shifted by translationX.
	        int top = parent.getPaddingTop();
	        int bottom = parent.getHeight() - parent.getPaddingBottom();
	
	        int childCount = parent.getChildCount();
	        for (int i = 0; i < childCount; i++) {
	            View child = parent.getChildAt(i);
	
	            ViewGroup.MarginLayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
	
	            int left = child.getRight() + params.rightMargin;
	            left += Math.round(ViewCompat.getTranslationX(child));
	            int right = left + mDivider.getIntrinsicWidth();
	
	            mDivider.setBounds(left, top, right, bottom);
	            mDivider.draw(c);
	        }
		}		
    }
}
