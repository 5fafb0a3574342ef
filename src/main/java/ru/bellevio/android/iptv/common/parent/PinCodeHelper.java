/*
 * Helpers that put PIN gates on preference screens, plus the listener contract that PIN dialogs
 * call back through. applyAccessLock and applyParentalLock install a locker only when a code is
 * stored (and, for access control, only when apply is true); otherwise they clear the click
 * listener. A locker's first click opens a PIN dialog and consumes the click. On confirm, it sets
 * a flag and clicks the item again on the activity's list, and the flag makes that second click
 * return false so the preference's own handling runs. Lockers write nothing to a parcel and their
 * creators throw.
 */
package ru.bellevio.android.iptv.common.parent;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import free.load.dimon.tv.R;

import ru.bellevio.android.iptv.common.preference.AccessControlPinDialog;
import ru.bellevio.android.iptv.common.preference.AccessControlSettings;

public final class PinCodeHelper {

    /**
     * Listeners are Parcelable so they can travel with a dialog; onConfirmed gets the target and a
     * context, while onCancelled gets only the target.
     */
    public interface PinCodeDialogListener extends Parcelable {
        void onConfirmed(Object target, Context context);

        void onCancelled(Object target);
    }

    /**
     * Shared instance; its creator returns this same object.
     */
    public static final EmptyListener emptyListener = new EmptyListener();

    public static void applyAccessLock(PreferenceActivity activity, Preference preference, boolean apply) {
        // A null preference is ignored.
        if (preference == null)
            return;

        // A null listener removes any earlier locker, so calling with apply false takes the gate
        // off.
        Preference.OnPreferenceClickListener listener =
                apply && AccessControlSettings.getInstance(activity).hasValue() ?
                        new AccessControlPreferenceLocker(activity)
                        : null;

        preference.setOnPreferenceClickListener(listener);
    }

    public static void setupPinPreference(Preference pinPreference) {
        Context context = pinPreference.getContext();

        ParentalControlViewSettings settings = new ParentalControlViewSettings(context);
        // The title offers to change the PIN when a code exists and to set one otherwise.
        pinPreference.setTitle(context.getString(settings.hasValue() ? R.string.preference_change_pin_code : R.string.set_pin_code_title));
        pinPreference.setOnPreferenceClickListener(ParentalControlClickListener.INSTANCE);
    }

    public static void applyParentalLock(PreferenceActivity activity, Preference preference) {
        // Unlike applyAccessLock, there is no apply flag and no null check on the preference.
        Preference.OnPreferenceClickListener listener = new ParentalControlViewSettings(activity).hasValue() ?
                new ParentalControlPreferenceLocker(activity)
                : null;

        preference.setOnPreferenceClickListener(listener);
    }

    private static abstract class PreferenceLocker implements Preference.OnPreferenceClickListener, PinCodeHelper.PinCodeDialogListener {

        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            @Override
            public Object createFromParcel(Parcel in) {
                // Creating a locker from a parcel always throws; writeToParcel stores nothing.
                throw new UnsupportedOperationException();
            }

            @Override
            public Object[] newArray(int size) {
                return new PreferenceLocker[size];
            }
        };

        private Preference preference;
        /**
         * Set by onConfirmed so that the replayed click passes through once.
         */
        private boolean ignoreNextClick;
        private final PreferenceActivity activity;

        public PreferenceLocker(PreferenceActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onConfirmed(Object target, Context context) {
            // The target must be a PreferenceActivity; the preference's order is used as the list
            // position, so the two must agree.
            ignoreNextClick = true;

            ((PreferenceActivity) target).getListView().performItemClick(null, preference.getOrder(), 0);
        }

        @Override
        public void onCancelled(Object target) {
            // do nothing
        }

        protected abstract void showPinDialog(PinCodeDialogListener listener, Context context, boolean init);

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Returning false on the replayed click lets the preference's own click handling run.
            if (ignoreNextClick) {
                ignoreNextClick = false;
                return false;
            }

            // Kept for onConfirmed, which needs its order.
            this.preference = preference;
            // The locker itself is the listener, so the dialog's result comes back to onConfirmed
            // or onCancelled.
            showPinDialog(this, activity, false);

            return true;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }
    }

    private static class AccessControlPreferenceLocker extends PreferenceLocker {
        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            @Override
            public Object createFromParcel(Parcel in) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Object[] newArray(int size) {
                return new AccessControlPreferenceLocker[size];
            }
        };

        public AccessControlPreferenceLocker(PreferenceActivity activity) {
            super(activity);
        }

        @Override
        protected void showPinDialog(PinCodeDialogListener listener, Context context, boolean init) {
            // Opens the access-control dialog.
            AccessControlPinDialog.createDialog(listener, context, init).showPinDialog();
        }
    }

    private static class ParentalControlPreferenceLocker extends PreferenceLocker {

        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            @Override
            public Object createFromParcel(Parcel in) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Object[] newArray(int size) {
                return new ParentalControlPreferenceLocker[size];
            }
        };

        public ParentalControlPreferenceLocker(PreferenceActivity activity) {
            super(activity);
        }

        @Override
        protected void showPinDialog(PinCodeDialogListener listener, Context context, boolean init) {
            // Opens the parental-control PIN dialog, which works on the view settings.
            ParentalControlPinDialog.create(listener, context, init).showPinDialog();
        }
    }

    /**
     * Listener that ignores both callbacks and writes nothing; it is read back as the shared
     * instance, so it stays single across parcelling.
     */
    static class EmptyListener implements PinCodeDialogListener {

        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            @Override
            public Object createFromParcel(Parcel in) {
                return PinCodeHelper.emptyListener;
            }

            @Override
            public Object[] newArray(int size) {
                return new EmptyListener[size];
            }
        };

        private EmptyListener() {
        }

        @Override
        public void onConfirmed(Object target, Context context) {
        }

        @Override
        public void onCancelled(Object target) {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }
    }
}
