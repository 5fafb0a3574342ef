/*
 * Clickable text that opens LicensesActivity from the About dialog's host activity when tapped.
 */
package ru.bellevio.android.iptv.common.dialog;

import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import ru.bellevio.android.iptv.common.LicensesActivity;

class LicensesSpan extends ClickableSpan {
    /**
     * Kept so the click can use the fragment's activity as the Intent context and start it.
     */
    final AboutDialogFragment fragment;

    LicensesSpan(AboutDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View widget) {
        Intent intent = new Intent(fragment.getActivity(), LicensesActivity.class);
        fragment.startActivity(intent);
    }
}
