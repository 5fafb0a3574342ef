/*
 * Preference that, when clicked, reads the device log and passes it to a helper that sends it by
 * email. If reading or sending throws IOException, a long toast reports the failure instead.
 */
package ru.bellevio.android.iptv.common.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.Toast;

import java.io.IOException;

import ru.bellevio.android.iptv.common.CommonUtils;

public class SendLogPreference extends Preference {
	public SendLogPreference(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	@Override
    protected void onClick() {
		try {
			CommonUtils.sendLogByEmail(CommonUtils.readLogcat(), getContext());
		} catch (IOException e) {
			Toast.makeText(getContext(), "Can't obtain logs", Toast.LENGTH_LONG).show();
		}
	}
}
