/*
 * Confirmation dialog preference that, on a positive answer, starts clearing stored channel logos
 * in the background and immediately shows a long toast.
 */
package ru.bellevio.android.iptv.common.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.Toast;

import free.load.dimon.tv.R;

import ru.bellevio.android.iptv.common.CommonUtils;
import ru.bellevio.android.iptv.common.provider.ChannelStore;

public class ClearCustomIconsPreference extends DialogPreference {
	public ClearCustomIconsPreference(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		// A widget layout resource of 0 means the row gets no trailing widget.
		setWidgetLayoutResource(0);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			Context context = this.getContext();
			// The context is checked before use, and a negative answer does nothing at all.
			if (context != null) {
                new ChannelStore(context).clearLogosAsync();
                // The toast is shown without waiting for clearLogosAsync to finish.
                CommonUtils.showToast(context, R.string.preference_clear_custom_icons_done, Toast.LENGTH_LONG);
			}
		}
	}
}
