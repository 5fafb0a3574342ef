/*
 * Stateless singleton click handler that opens the access-control PIN dialog with the shared empty
 * listener and true as its last argument, returning true so the click counts as handled.
 */
package ru.bellevio.android.iptv.common.parent;

import android.preference.Preference;

import ru.bellevio.android.iptv.common.preference.AccessControlPinDialog;

public final class AccessControlClickListener implements Preference.OnPreferenceClickListener {
    public static final AccessControlClickListener INSTANCE = new AccessControlClickListener();

    private AccessControlClickListener() {
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        AccessControlPinDialog.createDialog(PinCodeHelper.emptyListener, preference.getContext(),  true).showPinDialog();
        return true;
    }
}
