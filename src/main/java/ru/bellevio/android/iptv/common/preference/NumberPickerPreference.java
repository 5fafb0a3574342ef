/*
 * Dialog preference that persists an integer chosen with a custom NumberPicker. The constructor
 * reads the bounds and a default from XML attributes, along with optional keys naming other
 * preferences that hold the bounds. onCreateDialogView resolves the bounds, builds the picker and
 * shows the persisted value. onDialogClosed writes the picker's value only on a positive close,
 * and while the dialog is open, D-pad up and down step the value.
 */
package ru.bellevio.android.iptv.common.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import free.load.dimon.tv.R;

import ru.bellevio.android.iptv.common.ThemeAttrs;
import ru.bellevio.android.iptv.common.widget.NumberPicker;

public class NumberPickerPreference extends DialogPreference {
	private final String minKey;
	private final String maxKey;

	private final int maxValue;
	private final int defaultValue;

	private final int minValue;

	/**
	 * Assigned each time the dialog view is created and read on close and by the key listener, so
	 * it is null until the dialog has been shown once.
	 */
	private NumberPicker picker;

	public NumberPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray array = context.obtainStyledAttributes(attrs,
				ThemeAttrs.NUMBERPICKER_PREFERENCE, 0, 0);

		maxKey = array.getString(R.styleable.NumberPickerPreference_npMaxKey);
		minKey = array.getString(R.styleable.NumberPickerPreference_npMinKey);

		// The maximum defaults to 5, the minimum to 0.
		maxValue = array.getInt(R.styleable.NumberPickerPreference_npMax, 5);

		minValue = array.getInt(R.styleable.NumberPickerPreference_npMin, 0);

		// The default falls back to the minimum, so with no attributes set the range is 0 to 5 and
		// the default is 0.
		defaultValue = array.getInt(R.styleable.NumberPickerPreference_npDefault, minValue);

		array.recycle();
	}

	@Override
	protected View onCreateDialogView() {
		int max = maxValue;
		int min = minValue;
		// When maxKey is set, the maximum is read from another preference, with the XML value as
		// its default; minKey works the same way for the minimum.
		if (maxKey != null)
			max = getSharedPreferences().getInt(maxKey, maxValue);
		if (minKey != null)
			min = getSharedPreferences().getInt(minKey, minValue);

		LayoutInflater inflater = LayoutInflater.from(getContext());
		View contentView = inflater.inflate(R.layout.dialog_number_picker,
				null);

		picker = (NumberPicker) contentView.findViewById(R.id.number_picker);
		// The bounds resolved above are applied before the value. For example, with no keys and no
		// attributes the picker offers 0 through 5.
		picker.setMaxValue(max);
		picker.setMinValue(min);
		// getPersistedInt returns defaultValue when nothing has been saved under this preference's
		// key yet.
		picker.setValue(getPersistedInt(defaultValue));

		picker.setWrapSelectorWheel(false);

		// NumberPicker with disabled text editing
		EditText input = (EditText) picker.findViewById(R.id.numberpicker_input);
		// With the cursor hidden and focus removed, the number can only be changed through the
		// picker itself or the D-pad handler below.
		input.setCursorVisible(false);
		input.setFocusable(false);
		input.setFocusableInTouchMode(false);

		return contentView;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			// Cancelling or dismissing the dialog leaves the stored value untouched.
			persistInt(picker.getValue());
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only key-down events are handled. DPAD_UP lowers the value and DPAD_DOWN raises
				// it, so a value of 3 becomes 2 on up. Returning true consumes the key, while
				// other keys and actions return false for default handling.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch(keyCode) {
						case KeyEvent.KEYCODE_DPAD_UP: {
							picker.setValue(picker.getValue() - 1);
							return true;
						}
						case KeyEvent.KEYCODE_DPAD_DOWN: {
							picker.setValue(picker.getValue() + 1);
							return true;
						}
					}

					return false;
				}

				return false;
			}
		});
	}
}
