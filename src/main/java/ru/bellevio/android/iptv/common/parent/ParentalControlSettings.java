/*
 * Base of the view and edit settings, sharing the PIN value key and defaulting to the view
 * timestamp key. Its static factories return the two variants as TimedPreference. Storing a new
 * PIN first touches both the view and edit timestamps, then saves the value through the parent
 * class.
 */
package ru.bellevio.android.iptv.common.parent;

import android.content.Context;

import ru.bellevio.android.iptv.common.util.TimedPreference;

public abstract class ParentalControlSettings extends TimedPreference {

    ParentalControlSettings(Context context) {
        super(context);
    }

    public static TimedPreference editSettings(Context context) {
        return new ParentalControlEditSettings(context);
    }

    public static TimedPreference viewSettings(Context context) {
        return new ParentalControlViewSettings(context);
    }

    @Override
    protected String getTimestampKey() {
        return "parental_control_lock_time_view";
    }

    @Override
    protected String getValueKey() {
        return "parental_control_pin_code";
    }

    @Override
    public void setValue(Context context, String value) {
        new ParentalControlViewSettings(context).touch();
        new ParentalControlEditSettings(context).touch();
        super.setValue(context, value);
    }
}
