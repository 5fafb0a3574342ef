/*
 * Dialog button handler that cancels its dialog, whichever button was pressed.
 */
package ru.bellevio.android.iptv.common.widget;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

	CancelClickListener(LocalePicker picker) {
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}
}
