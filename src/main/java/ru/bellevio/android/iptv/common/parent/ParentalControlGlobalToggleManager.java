/*
 * Base for a switch that mirrors whether parental control is locked, refreshed by changes to the
 * PIN key and the view lock-time key. Subclasses report the switch state through isEnabled and
 * change it through setValue, while setSilent brackets updates made from code. requestToggle
 * passes the wanted state to the guard with a parcelable listener. On confirm, that listener
 * updates the view and edit timestamps; on cancel, it asks the holder's manager to refresh so the
 * switch matches the settings again. detach unregisters the listener that the constructor
 * registers.
 */
package ru.bellevio.android.iptv.common.parent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import ru.bellevio.android.iptv.common.ChannelPlayer;
import ru.bellevio.android.iptv.common.util.TimedPreference;

public abstract class ParentalControlGlobalToggleManager extends ParentalControlGuard implements SharedPreferences.OnSharedPreferenceChangeListener {

    public ParentalControlGlobalToggleManager(ChannelPlayer owner, Context context, Fragment target) {
        // The fragment argument is not passed on; the guard receives null.
        super(owner, context, null);

        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * @return is current preference enabled, or null to skip toggling and refreshing
     */
    protected abstract Boolean isEnabled();

    protected abstract void setSilent(boolean enabled);

    public void detach() {
        PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(this);
    }

    protected final void requestToggle(boolean enabled) {
        // enabled is passed as the lock request to the guard, with force false.
        guard(new ParentalControlViewSettings(context), enabled, new GlobalToggleListener(enabled), false);
    }

    /**
     * Does nothing when isEnabled returns null; otherwise it sets the opposite value.
     */
    public final void toggle() {
        Boolean enabled = isEnabled();

        if (enabled != null)
            setValue(!enabled);
    }

    protected abstract void setValue(boolean enabled);

    protected void refresh() {
        TimedPreference settings = new ParentalControlViewSettings(context);
        boolean expired = settings.isExpired();

        Boolean enabled = isEnabled();
        // A null state, or one already equal to expired, leaves the switch alone; for example,
        // expired true with the switch false gives setValue(true).
        if (enabled != null && enabled != expired) {
            // setSilent(false) before setValue and setSilent(true) after it bracket the update
            // from code; what silent means is left to subclasses.
            setSilent(false);
            setValue(expired);
            setSilent(true);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the PIN value key and the view timestamp key trigger a refresh; the edit timestamp
        // key does not.
        if ("parental_control_pin_code".equals(key) || "parental_control_lock_time_view".equals(key))
            refresh();
    }

    private static class GlobalToggleListener implements PinCodeHelper.PinCodeDialogListener {

        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            @Override
            public Object createFromParcel(Parcel in) {
                return new GlobalToggleListener(in);
            }

            @Override
            public Object[] newArray(int size) {
                return new GlobalToggleListener[size];
            }
        };

        private final boolean enabled;

        public GlobalToggleListener(Parcel parcel) {
            enabled = parcel.readInt() != 0;
        }

        public GlobalToggleListener(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public void onConfirmed(Object target, Context context) {
            apply(context);
        }

        @Override
        public void onCancelled(Object target) {
            // The target must implement GlobalToggleHolder.
            GlobalToggleHolder holder = (GlobalToggleHolder) target;
            holder.getToggleManager().refresh();
        }

        public void apply(Context context) {
            TimedPreference timed = new ParentalControlViewSettings(context);
            //если закрыли - сделаем протухшим
            if (enabled)
                timed.touch();
            else
                timed.setExpiryFromNow();

            // The edit settings are touched only when enabling, and only if they are not yet
            // expired.
            if (enabled && !new ParentalControlEditSettings(context).isExpired())
                new ParentalControlEditSettings(context).touch();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Stored as an int and read back as non-zero meaning true.
            dest.writeInt(enabled ? 1 : 0);
        }
    }
}
