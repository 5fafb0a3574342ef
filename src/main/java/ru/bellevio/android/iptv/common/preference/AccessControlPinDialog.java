/*
 * Builds PIN dialogs bound to the access-control PIN store. The dialog options are chosen from a
 * validate flag, and AccessControlSettings is supplied as the settings object the base dialog
 * works against.
 */
package ru.bellevio.android.iptv.common.preference;

import android.content.Context;

import java.util.EnumSet;

import ru.bellevio.android.iptv.common.parent.ParentalControlDialog;
import ru.bellevio.android.iptv.common.parent.PinCodeHelper;
import ru.bellevio.android.iptv.common.util.TimedPreference;

public class AccessControlPinDialog extends ParentalControlDialog {

	public static ParentalControlDialog createDialog(PinCodeHelper.PinCodeDialogListener listener,
			Context context, boolean validate) {
		EnumSet<DialogOption> options;

        // With validate true, INIT_PIN_CODE is added alongside TEXT_PASSWORD; with false, only
        // TEXT_PASSWORD is used. Callers pass true when no PIN is stored.
        if (validate) {
            options = EnumSet.of(DialogOption.INIT_PIN_CODE, DialogOption.TEXT_PASSWORD);
        } else {
            options = EnumSet.of(DialogOption.TEXT_PASSWORD);
        }

		ParentalControlDialog fragment = new AccessControlPinDialog();
		// init runs before the fragment is returned, so callers receive a configured dialog and
		// can call showPinDialog on it straight away.
		init(listener, context, fragment,
				options);

		return fragment;
	}

	@Override
	protected TimedPreference createSettings() {
		return AccessControlSettings.getInstance(getContext());
	}
};
