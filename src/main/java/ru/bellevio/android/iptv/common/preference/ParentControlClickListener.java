/*
 * Forwards preference clicks to the parental-control activity's onCategoriesPreferenceClick and
 * returns its result as the handled flag.
 */
package ru.bellevio.android.iptv.common.preference;

import android.preference.Preference;

public final class ParentControlClickListener implements Preference.OnPreferenceClickListener {

    public final ParentControlPreferenceActivity activity;

    public ParentControlClickListener(ParentControlPreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onPreferenceClick(Preference p) {
        return activity.onCategoriesPreferenceClick(p);
    }
}
