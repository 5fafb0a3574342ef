/*
 * Gates a checkbox preference behind the parental-control PIN. A click opens a parental PIN dialog
 * with this object as listener instead of toggling, and only a confirmed dialog calls the base
 * click handler that flips the value. With no stored PIN the dialog is created with true,
 * otherwise with false. Cancelling leaves the box as it was, and the three constructors pass
 * straight through to CheckBoxPreference.
 */
package ru.bellevio.android.iptv.common.preference;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import ru.bellevio.android.iptv.common.parent.ParentalControlPinDialog;
import ru.bellevio.android.iptv.common.parent.ParentalControlSettings;
import ru.bellevio.android.iptv.common.parent.PinCodeHelper;

/**
 * A checkbox that requires the Parental Control PIN code to be entered before
 * obtaining access.
 * 
 */
public class ParentalControlCheckBoxPreference extends CheckBoxPreference
        implements PinCodeHelper.PinCodeDialogListener {

    public ParentalControlCheckBoxPreference(Context context) {
        super(context);
    }

    public ParentalControlCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParentalControlCheckBoxPreference(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onConfirmed(Object tag, Context context) {
        // Uses the superclass onClick rather than the override below, so the toggle does not
        // reopen the dialog.
        super.onClick();
    }

    /**
     * No action, so the box keeps its prior checked state.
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
            return new ParentalControlCheckBoxPreference[0];
        }
    };

    @Override
    protected void onClick() {
        // The preference's own context is used both to look up the PIN state and to show the
        // dialog.
        Context context = getContext();

        // With no parental PIN yet, a PIN must be set before the checkbox can change; otherwise
        // the PIN is asked for.
        if (!ParentalControlSettings.viewSettings(context)
                .hasValue()) {
            ParentalControlPinDialog.create(this, context, true).showPinDialog();
        } else {
            // Confirming this dialog leads to onConfirmed above, which performs the actual toggle.
            ParentalControlPinDialog.create(this, context, false).showPinDialog();
        }
    }
}
