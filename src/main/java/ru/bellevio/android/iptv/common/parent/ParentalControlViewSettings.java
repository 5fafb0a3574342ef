/*
 * View variant with a period of 86400000000 ms, which is 1,000 days, under the inherited timestamp
 * and PIN keys.
 */
package ru.bellevio.android.iptv.common.parent;

import android.content.Context;

class ParentalControlViewSettings extends ParentalControlSettings {

    ParentalControlViewSettings(Context context) {
        super(context);
    }

    @Override
    protected long getPeriodMillis() {
        return 86400000000L;
    }
}
