/*
 * Shows a multi-choice dialog of the categories from the most recently accessed playlist. Each
 * checkbox reflects the "parental_control" column, and toggling one writes the lock through
 * ChannelStore. showDialog builds and shows the dialog without a FragmentManager and keeps it in a
 * field, so dismiss and getDialog act on that dialog. The dialog's cursor is also held in a field
 * until the dialog is dismissed.
 */
package ru.bellevio.android.iptv.common.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import free.load.dimon.tv.R;

import ru.bellevio.android.iptv.common.provider.ChannelStore;
import ru.bellevio.android.iptv.common.provider.ProviderContract;

public class LockedCategoriesDialogFragment extends DialogFragment {
	private final Context context;
	private Cursor cursor;
	private AlertDialog dialog;

	/**
	 * A context given here is returned by getContext, so queries work even when the fragment was
	 * never attached.
	 */
	public LockedCategoriesDialogFragment(Context context) {
		this.context = context;
	}

	private Cursor queryLockedCategories() {
		// Get categories of the most recently accessed playlist
		return getContext().getContentResolver().query(ProviderContract.getUris().getCategoriesUri(), null,
				"playlist_id IN (SELECT _id FROM playlists ORDER BY playlist_access_time DESC LIMIT 1)", null, null);
	}

	@Override
	public void dismiss() {
		if (dialog != null) dialog.dismiss();
	}

	@Override
	@Nullable
	public Context getContext() {
		return context == null ? super.getContext() : context;
	}

	@Override
	public Dialog getDialog() {
		return dialog == null ? super.getDialog() : dialog;
	}

	/**
	 * Runs its own query only to count the rows and closes it at once. Null or zero rows both
	 * count as empty.
	 */
	public boolean isCategoryListEmpty() {
		// The counting cursor is closed here; the dialog queries its own.
		Cursor cursor = queryLockedCategories();
		try {
			return cursor == null || cursor.getCount() == 0;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Cursor cursor = queryLockedCategories();
		this.cursor = cursor;

		// With no rows, the cursor is closed and null is returned. showDialog checks for that null
		// and shows nothing.
		if (cursor != null && cursor.getCount() != 0) {
			final int columnIndex = cursor.getColumnIndex("_id");
			return new AlertDialog.Builder(requireContext())
					.setTitle(R.string.preference_parental_control_locked_categories).setMultiChoiceItems(
							cursor, "parental_control", "title", (dialog, which, isChecked) -> {
								// which is the list position, so the cursor is moved there to read
								// that row's _id before the lock is changed.
								if (this.cursor.moveToPosition(which)) {
									long category = this.cursor.getLong(columnIndex);
									new ChannelStore(getContext())
										.setCategoryLockByIdAsync(category, isChecked);
								}
							})
					.setPositiveButton(R.string.button_ok, DismissClickListener.DISMISS)
					.setOnDismissListener(dialog -> this.cursor.close())
					.create();
		} else {
			if (cursor != null) cursor.close();
			return null;
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public void showDialog() {
		// Calls onCreateDialog directly, outside the fragment lifecycle, with no saved state.
		AlertDialog dialog = (AlertDialog) onCreateDialog(null);
		if (dialog != null) {
			dialog.show();
			this.dialog = dialog;
		}
	}
}
