/*
 * Binds the TimedPreference base to the access-control keys: one holds the PIN value and one a
 * lock timestamp, with a period of 30 seconds expressed in milliseconds.
 */
package ru.bellevio.android.iptv.common.preference;

import android.content.Context;

import ru.bellevio.android.iptv.common.util.TimedPreference;

public class AccessControlSettings extends TimedPreference {

	private AccessControlSettings(Context context) {
		super(context);
	}

	public static AccessControlSettings getInstance(Context context) {
		// Each call builds a new object, so nothing is cached between callers.
		return new AccessControlSettings(context);
	}

	@Override
	protected String getTimestampKey() {
		return "access_control_lock_time";
	}

	@Override
	protected String getValueKey() {
		return "access_control_pin_code";
	}

	@Override
	protected long getPeriodMillis() {
		return 30 * 1000;
	}
	
}
