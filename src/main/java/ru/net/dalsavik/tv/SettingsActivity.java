package ru.net.dalsavik.tv;

import android.os.Bundle;

import ru.bellevio.android.iptv.common.parent.PinCodeHelper;

import free.load.dimon.tv.R;

import ru.bellevio.android.iptv.common.IptvPreferenceActivity;

public class SettingsActivity extends IptvPreferenceActivity {

    /**
     * The first position.
     */
    public static final int DEFAULT_POSITION = 0;

    @Override
    protected void onCreatePreferences(Bundle savedInstanceState) {
        addPreferencesFromResource(R.xml.settings);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A PIN or password set since the screen was built guards its entry from now on.
        PinCodeHelper.applyParentalLock(this, findPreference("parental_control"));
        PinCodeHelper.applyAccessLock(this, findPreference("access_control"), true);
    }

}
