package ru.net.dalsavik.tv;

import android.os.Bundle;

import free.load.dimon.tv.R;

import ru.bellevio.android.iptv.common.IptvPreferenceActivity;

public class SettingsActivity extends IptvPreferenceActivity {

    /**
     * Assigned once in the static initializer; 0 is the first position.
     */
    public static final int DEFAULT_POSITION;

    static {
        DEFAULT_POSITION = 0;
    }

    @Override
    protected void onCreatePreferences(Bundle savedInstanceState) {
        addPreferencesFromResource(R.xml.settings);
    }

}
