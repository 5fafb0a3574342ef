/*
 * Edit variant of the parental-control settings, with a one-minute period of 60000 ms and its own
 * timestamp key, while the PIN value key stays shared.
 */
package ru.bellevio.android.iptv.common.parent;

import android.content.Context;

class ParentalControlEditSettings extends ParentalControlSettings {

    ParentalControlEditSettings(Context context) {
        super(context);
    }

    @Override
    public long getPeriodMillis() {
        return 60000;
    }

    @Override
    protected String getTimestampKey() {
        return "parental_control_lock_time_edit";
    }
}
