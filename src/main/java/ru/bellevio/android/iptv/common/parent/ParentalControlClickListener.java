/*
 * Stateless singleton that opens the parental-control PIN dialog with isEdit true, which adds
 * INIT_PIN_CODE, and the empty listener; setupPinPreference attaches it.
 */
package ru.bellevio.android.iptv.common.parent;

import android.preference.Preference;

public final class ParentalControlClickListener implements Preference.OnPreferenceClickListener {
    public static final ParentalControlClickListener INSTANCE = new ParentalControlClickListener();

    private ParentalControlClickListener() {
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        ParentalControlPinDialog.create(PinCodeHelper.emptyListener, preference.getContext(),  true).showPinDialog();
        return true;
    }
}
