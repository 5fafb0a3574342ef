/*
 * Provides a language preference that fills in its display names from locale codes when none are
 * supplied. It never accepts a change directly. A different selection opens a confirmation dialog;
 * OK hands the value to LanguageChangeListener, which stores it and restarts the app, and Cancel
 * closes the dialog.
 */
package ru.bellevio.android.iptv.common.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;

import free.load.dimon.tv.R;

import ru.bellevio.android.iptv.common.util.LocaleUtils;

public class LocalePicker extends ListPreferenceWithValue {
	private OnPreferenceChangeListener changeListener;

	public LocalePicker(Context context) {
		this(context, null);
	}

	public LocalePicker(final Context context, AttributeSet attrs) {
		super(context, attrs);

		CharSequence[] locales = getEntries();

		// Covers a null or empty entries array. The names are then built from the entry values so
		// the two arrays stay index-aligned.
		if (locales == null || locales.length == 0) {
			// No entries were given, so build them from the entry values.
			locales = LocaleUtils.getLocaleNames(context, getEntryValues());
			setEntries(locales);
		}
		setDefaultValue("default");

		changeListener = new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				final String locale = newValue.toString();
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				// Picking the language already stored shows no dialog; a missing preference counts
				// as "default".
				if (!locale.equals(preferences.getString("language", "default"))) {
					final Context context = getContext();
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(R.string.preference_change_language).setCancelable(false).setPositiveButton(
							R.string.button_ok, new LanguageChangeListener(LocalePicker.this, context, locale))
							.setNegativeButton(R.string.button_cancel, new CancelClickListener(LocalePicker.this));
					AlertDialog dialog = builder.create();
					dialog.show();
				}
				// Returning false stops the preference from saving the value here. Only the OK
				// path stores it, under the same "language" key.
				return false;
			}

		};

		setOnPreferenceChangeListener(changeListener);
	}
}
