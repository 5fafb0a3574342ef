/*
 * Shows the parental-control settings screen from an application-supplied resource, with a
 * change-PIN entry and a locked-categories entry. Clicking the categories entry opens the
 * categories dialog directly when a parental PIN exists; otherwise it first opens a PIN dialog,
 * which reports back through onConfirmed. The open dialog is kept in a field so it can be
 * dismissed when the window detaches and reopened after recreation through a saved boolean flag.
 * Changes to the PIN key in the default shared preferences rerun the change-PIN setup.
 */
package ru.bellevio.android.iptv.common.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceManager;

import free.load.dimon.tv.R;

import ru.bellevio.android.iptv.common.AppCompatPreferenceActivity;
import ru.bellevio.android.iptv.common.IptvApplication;
import ru.bellevio.android.iptv.common.parent.ParentalControlPinDialog;
import ru.bellevio.android.iptv.common.parent.ParentalControlSettings;
import ru.bellevio.android.iptv.common.parent.PinCodeHelper;
import ru.bellevio.android.iptv.common.widget.LockedCategoriesDialogFragment;

public class ParentControlPreferenceActivity extends AppCompatPreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener, PinCodeHelper.PinCodeDialogListener {

	/**
	 * Holds the most recently shown categories dialog and stays null until one is shown.
	 */
	private LockedCategoriesDialogFragment categoriesDialog;

	private void showCategoriesDialog() {
		// A new fragment is created on every call, replacing whatever the field held before.
		categoriesDialog = new LockedCategoriesDialogFragment(ParentControlPreferenceActivity.this);
		categoriesDialog.showDialog();
	}

	@Override
	public void onConfirmed(Object tag, Context context) {
		// Reached when the PIN dialog started in onCategoriesPreferenceClick is confirmed.
		showCategoriesDialog();
	}

	/**
	 * Cancelling the PIN dialog opens nothing.
	 */
	@Override
	public void onCancelled(Object tag) {
	}

	public boolean onCategoriesPreferenceClick(Preference preference) {
		Context context = preference.getContext();

		// With no PIN yet, create is passed true. When a PIN already exists, the list opens
		// without asking for it here.
		if (!ParentalControlSettings.viewSettings(context).hasValue()) {
			ParentalControlPinDialog.create(ParentControlPreferenceActivity.this, context, true).showPinDialog();
		} else {
			showCategoriesDialog();
		}
		// Always true, so the click is reported as handled in both branches.
		return true;
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Object createFromParcel(Parcel source) {
            return null;
        }

        public Object[] newArray(int size) {
            return new ParentControlPreferenceActivity[0];
        }
    };

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.parental_control_title);

		addPreferencesFromResource(((IptvApplication) getApplication()).getParentalControlSettingsRes());
		// The same setup call is repeated from onSharedPreferenceChanged whenever the PIN key
		// changes.
		PinCodeHelper.setupPinPreference(getPreferenceScreen().findPreference(
				"parental_control_change_pin"));

		Preference preference = getPreferenceScreen().findPreference(
				"parental_control_locked_categories");

		// A separate fragment is built only to check whether any categories exist, and the entry
		// stays disabled when the list is empty. This state is set once here and is not refreshed
		// by the change listener.
		preference.setEnabled(!new LockedCategoriesDialogFragment(this).isCategoryListEmpty());
		preference
				.setOnPreferenceClickListener(new ParentControlClickListener(this));

		PreferenceManager.getDefaultSharedPreferences(this)
				.registerOnSharedPreferenceChangeListener(this);
		
		// Restore categories dialog state
		if (savedInstanceState != null) {
			// The flag is written only when the dialog was showing at save time, so recreation
			// reopens it as a new fragment.
			if (savedInstanceState.getBoolean("categories_dialog_show")) {
				showCategoriesDialog();
			}
		}
	}

	@Override
	protected void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);

		super.onDestroy();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Dismisses the last dialog shown, if any.
		if (categoriesDialog != null)
			categoriesDialog.dismiss();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// All three checks are needed: the field may be null, its dialog may not exist yet, or the
		// dialog may already be hidden.
		if (categoriesDialog != null && categoriesDialog.getDialog() != null
				&& categoriesDialog.getDialog().isShowing())
			outState.putBoolean("categories_dialog_show", true);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only the parental PIN key matters here; the locked-categories entry is not re-evaluated.
		if ("parental_control_pin_code".equals(key)) {
			PinCodeHelper.setupPinPreference(getPreferenceScreen().findPreference(
					"parental_control_change_pin"));
		}
	}
}
