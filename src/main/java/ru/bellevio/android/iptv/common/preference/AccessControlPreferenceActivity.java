/*
 * Shows the access-control settings screen, loaded from an application-supplied resource. A
 * change-PIN entry's title depends on whether a PIN exists, and a reset entry is enabled only when
 * one does. The activity listens to the default shared preferences for the PIN key, so both
 * entries refresh when the PIN changes, and it unregisters in onDestroy. Resetting clears the PIN,
 * removes every key in PreferenceKeys.PARENTAL_CONTROLS, then rebuilds the screen from scratch.
 */
package ru.bellevio.android.iptv.common.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import free.load.dimon.tv.R;

import ru.bellevio.android.iptv.common.AppCompatPreferenceActivity;
import ru.bellevio.android.iptv.common.IptvApplication;
import ru.bellevio.android.iptv.common.parent.AccessControlClickListener;
import ru.bellevio.android.iptv.common.util.PreferenceKeys;

public class AccessControlPreferenceActivity extends
		AppCompatPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final int DEFAULT_VALUE = 0;

	/**
	 * Expects the loaded resource to contain a preference with this key; the following lines
	 * dereference the result directly.
	 */
	private void setupChangePinPreference() {
		Preference preference = getPreferenceScreen().findPreference(
				"access_control_change_pin");

		Context context = preference.getContext();

		// The title reads as "change password" when a PIN is stored and as "set password"
		// otherwise.
		preference.setTitle(context.getString(AccessControlSettings.getInstance(context)
				.hasValue() ? R.string.preference_change_password
				: R.string.set_password_title));

		preference
				.setOnPreferenceClickListener(AccessControlClickListener.INSTANCE);
	}

	private void setupResetPinPreference() {
		Preference preference = getPreferenceScreen().findPreference(
				"access_control_reset_parental_control_pin_code");

		// Reset is disabled when no PIN is stored, since there is nothing to clear.
		preference.setEnabled(AccessControlSettings.getInstance(this)
				.hasValue());

		// Reset value after confirmation
		preference.setOnPreferenceClickListener(
                new ResetPinClickListener(this));
	}

    /**
     * Runs from the reset dialog's positive button and passes null as the new PIN value before
     * restoring the parental-control defaults.
     */
    public void onResetConfirmed(DialogInterface dialog, int which) {
        AccessControlSettings.getInstance(getApplicationContext()).setValue(getApplicationContext(), null);

        // Restore default settings
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        for (String key : PreferenceKeys.PARENTAL_CONTROLS) {
            editor.remove(key);
        }

        // apply writes to disk asynchronously, but the removed keys are already gone from the
        // in-memory preferences when the screen is rebuilt below.
        editor.apply();

        // Reinitialize settings
        setPreferenceScreen(null);

        addPreferencesFromResource(((IptvApplication) getApplication()).getAccessControlPreferencesResource());
        setupChangePinPreference();
        setupResetPinPreference();
    }

    @Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.access_control_title);

		addPreferencesFromResource(((IptvApplication) getApplication()).getAccessControlPreferencesResource());
		setupChangePinPreference();

        setupResetPinPreference();

		PreferenceManager.getDefaultSharedPreferences(this)
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate, so change callbacks stop once the activity is
		// gone.
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);

		super.onDestroy();
	}

	// OnSharedPreferenceChangeListener methods

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only the PIN key triggers a refresh; both setup methods rerun and replace the click
		// listeners on the existing entries.
		if ("access_control_pin_code".equals(key)) {
			setupChangePinPreference();
			setupResetPinPreference();
		}
	}
}
