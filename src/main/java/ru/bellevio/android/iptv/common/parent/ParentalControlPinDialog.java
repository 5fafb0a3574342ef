/*
 * Subclass and factory of the parental-control dialog, working on the view settings. create turns
 * isEdit into the option set, with true giving only INIT_PIN_CODE and false an empty set, then
 * lets ParentalControlDialog.init wire the listener and context into the new instance.
 */
package ru.bellevio.android.iptv.common.parent;

import android.content.Context;

import java.util.EnumSet;

import ru.bellevio.android.iptv.common.util.TimedPreference;

public class ParentalControlPinDialog extends ParentalControlDialog {

    public static ParentalControlDialog create(PinCodeHelper.PinCodeDialogListener listener,
                                               Context context, boolean isEdit) {

        EnumSet<DialogOption> options = isEdit
                ? EnumSet.of(DialogOption.INIT_PIN_CODE)
                : EnumSet.noneOf(DialogOption.class);

        ParentalControlPinDialog instance = new ParentalControlPinDialog();
        ParentalControlDialog.init(listener, context, instance, options);

        return instance;
    }

    @Override
    protected TimedPreference createSettings() {
        return new ParentalControlViewSettings(getContext());
    }
}
