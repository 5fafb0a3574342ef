/*
 * Link span that opens its URL as usual when clicked, but does nothing when no installed app can
 * handle it, so the exception does not crash the click.
 */
package ru.bellevio.android.iptv.common.util;

import android.content.ActivityNotFoundException;
import android.text.style.URLSpan;
import android.view.View;

class DefensiveURLSpan extends URLSpan {
    public DefensiveURLSpan(final String url) {
        super(url);
    }

    @Override
    public void onClick(final View widget) {
        try {
            super.onClick(widget);
        } catch (final ActivityNotFoundException ex) {
            // Do nothing
        }
    }
}
