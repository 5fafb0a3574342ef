/*
 * Tracker that ignores every event and bundle it is given.
 */
package ru.bellevio.android.iptv.common.analytics;

import android.os.Bundle;

public class EmptyTracker implements Tracker {

	@Override
	public void track(String tag, Bundle bundle) {

	}
}
