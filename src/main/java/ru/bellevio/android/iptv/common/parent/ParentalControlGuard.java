/*
 * Decides whether a lock change on a timed preference needs the PIN dialog. With no stored value,
 * it shows the setup dialog. When the expired state already equals the requested lock, it does
 * nothing. Unlocking an expired preference shows the PIN dialog, and locking one that is not
 * expired confirms the listener at once without a dialog.
 */
package ru.bellevio.android.iptv.common.parent;

import android.content.Context;

import androidx.fragment.app.Fragment;

import ru.bellevio.android.iptv.common.ChannelPlayer;
import ru.bellevio.android.iptv.common.util.TimedPreference;

public class ParentalControlGuard {

    protected final ChannelPlayer owner;
    protected final Context context;

    /**
     * dialogTarget is not stored.
     */
    public ParentalControlGuard(ChannelPlayer owner, Context context, Fragment dialogTarget) {
        this.owner = owner;
        this.context = context;
    }

    public void guard(TimedPreference timedPreference, boolean lock, PinCodeHelper.PinCodeDialogListener listener, boolean force) {

        if (timedPreference.hasValue()) {
            //ничего не нужно
            if (timedPreference.isExpired() == lock)
                return;

            //unlock is requested so pin dialog
            if (timedPreference.isExpired()) {
                ParentalControlDialog dialog = ParentalControlPinDialog.create(listener, context, force);
                owner.getDialogShower().show(dialog);
            } else {
                //lock is requested so no need for pin
                listener.onConfirmed(owner, context);
            }
        } else {
            //setup pin
            ParentalControlDialog dialog = ParentalControlPinDialog.create(listener, context, true);
            owner.getDialogShower().show(dialog);
        }
    }
}
