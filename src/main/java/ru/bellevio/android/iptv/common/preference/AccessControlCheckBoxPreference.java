/*
 * Gates a checkbox preference behind the access-control PIN. A click does not toggle the box: it
 * opens a PIN dialog with this object as listener, and only a confirmed dialog calls the base
 * click handler that flips the value. When no PIN is stored yet, the dialog is created with
 * validate set to true; otherwise it is created with false. Cancelling leaves the box unchanged.
 */
package ru.bellevio.android.iptv.common.preference;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import ru.bellevio.android.iptv.common.parent.PinCodeHelper;

/**
 * A checkbox that requires the Access Control PIN code to be entered before
 * obtaining access.
 * 
 */
public class AccessControlCheckBoxPreference extends CheckBoxPreference
		implements PinCodeHelper.PinCodeDialogListener {

	public AccessControlCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AccessControlCheckBoxPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onConfirmed(Object tag, Context context) {
		// Calls the superclass onClick directly rather than the override below, so the toggle
		// happens without opening another PIN dialog.
		super.onClick();
	}

	/**
	 * Cancelling does nothing, so the checked state stays as it was.
	 */
	@Override
	public void onCancelled(Object tag) {
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Object createFromParcel(Parcel source) {
            return null;
        }

        public Object[] newArray(int size) {
            return new AccessControlCheckBoxPreference[0];
        }
    };

	@Override
	protected void onClick() {
		Context context = getContext();

		// getInstance builds a new settings object on every call, so hasValue reflects the PIN as
		// currently stored.
		if (!AccessControlSettings.getInstance(context).hasValue()) {
			// With no PIN yet, passing true makes the dialog include its PIN-initialisation
			// option.
			AccessControlPinDialog.createDialog(this, context, true).showPinDialog();
		} else {
			// A PIN already exists, so it is asked for; the toggle then happens in onConfirmed.
			AccessControlPinDialog.createDialog(this, context, false).showPinDialog();
		}
	}
}
