package ru.bellevio.android.iptv.common.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.google.android.material.navigation.NavigationView;

/**
 * NavigationView subclass that sets a class loader on the saved menu state before restoring it.
 */
public class FixedNavigationView extends NavigationView {

	public FixedNavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FixedNavigationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Sets the context's class loader on the saved menu state before it is restored,
	 * so its parcelled classes can be found.
	 */
	@Override
	protected final void onRestoreInstanceState(Parcelable state) {
		if (state != null) {
			// The cast assumes every non-null state passed here is a NavigationView SavedState;
			// any other Parcelable throws ClassCastException.
			Bundle bundle = ((SavedState) state).menuState;
			if (bundle != null)
				bundle.setClassLoader(getContext().getClass().getClassLoader());
		}
		// Always delegates, including for null state, so the superclass decides how to handle it.
		super.onRestoreInstanceState(state);
	}
}
