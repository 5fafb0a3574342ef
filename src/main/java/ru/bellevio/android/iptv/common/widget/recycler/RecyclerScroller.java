/*
 * Scrolls a RecyclerView that has a LinearLayoutManager so that a position sits about in the
 * vertical centre, and can give focus to that item's view. The theme's preferred list item height
 * is taken as the row height when the centring offset is computed. The item animator in place at
 * construction is saved, so a scroll can run without animation and a later animated scroll puts it
 * back. A request made before layout is posted again until the list has been laid out.
 */
package ru.bellevio.android.iptv.common.widget.recycler;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerScroller {
	private final RecyclerView recyclerView;
	private final RecyclerView.ItemAnimator itemAnimator;
	
	public RecyclerScroller(RecyclerView recyclerView) {
		this.recyclerView = recyclerView;
		// Captured once so that scrolls after a no-animation scroll can restore it.
		this.itemAnimator = recyclerView.getItemAnimator();
	}
	
	public void scrollToCenter(final int position, final boolean withoutAnimation, final boolean focus) {
		if (position == RecyclerView.NO_POSITION) {
			return;
		}

		// Before layout the height is unknown, so the same call is retried from the view's message
		// queue.
		if (!ViewCompat.isLaidOut(recyclerView)) {
			recyclerView.post(new Runnable() {
				@Override
				public void run() {
					scrollToCenter(position, withoutAnimation, focus);
				}
			});
			return;
		}

		// A list with zero height is skipped without scrolling.
		if (recyclerView.getHeight() > 0) {
			Context ctx = recyclerView.getContext();
			TypedValue value = new TypedValue();
			DisplayMetrics metrics = new DisplayMetrics();

			Theme theme = ctx.getTheme();
			theme.resolveAttribute(android.R.attr.listPreferredItemHeight, value, true);
			((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay().getMetrics(metrics);
			
			// The theme's preferred list item height in pixels, used as the assumed height of the
			// target row.
			float listPreferredItemHeight = TypedValue.complexToDimension(value.data, metrics);

			LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
			if (layoutManager == null)
				return;

			// The cast happens before the division. Example: height 1000 and item height 96 give
			// (int) 904.0 / 2 = 452, so the item's top lands 452 px down.
			int offset = (int) ((float) recyclerView.getHeight() - listPreferredItemHeight) / 2;
			// A null animator turns off item animations for this scroll.
			recyclerView.setItemAnimator(withoutAnimation ? null : itemAnimator);
			layoutManager.scrollToPositionWithOffset(position, offset);
			if (focus) {
				// Focus is only requested if the item's view already exists after the scroll;
				// findViewByPosition returns null otherwise.
				requestFocusAt(position);
			}
		}
	}

	public void requestFocusAt(int position) {
		View view = null;
		LinearLayoutManager layoutManager = (LinearLayoutManager) this.recyclerView.getLayoutManager();
		if (layoutManager != null) {
			view = layoutManager.findViewByPosition(position);
		}

		if (view != null) {
			view.requestFocus();
		}
	}

}
