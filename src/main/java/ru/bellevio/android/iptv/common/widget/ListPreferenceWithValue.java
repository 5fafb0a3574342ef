package ru.bellevio.android.iptv.common.widget;

import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;

import ru.bellevio.android.iptv.common.analytics.EventTracker;

/**
 * Extends ListPreference so the summary displays the entry of the selected value.
 * Also changes the summary on value change automatically.
 */
public class ListPreferenceWithValue extends ListPreference {
	public ListPreferenceWithValue(Context context) {
		super(context);
	}

	public ListPreferenceWithValue(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private CharSequence getCurrentEntry() {
		final String value = getValue();
		int index = findIndexOfValue(value);
		if (index == -1) {
			// If the preference value is not contained in the entryValues array, use the first item
			// and log an event with the unknown value.
			Bundle bundle = new Bundle();
			bundle.putString("value", value);
			EventTracker.getInstance().trackEventWithData("error_pref_value", bundle);

			index = 0;
		}
		// Falls back to entry 0 for unknown values, so this throws if entries are null or empty.
		return getEntries()[index];
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// Refreshes the summary on each bind, so it matches a value loaded from storage.
		setSummary(getCurrentEntry());
	}

	@Override
	public void setValue(String value) {
		super.setValue(value);
		// Runs after super.setValue so the lookup sees the new value.
		setSummary(getCurrentEntry());
	}
}
