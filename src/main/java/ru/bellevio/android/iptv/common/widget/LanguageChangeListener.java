/*
 * Confirms a language choice: it saves the chosen language code under the "language" preference,
 * then relaunches the app's launcher activity in a fresh task and ends the current process.
 */
package ru.bellevio.android.iptv.common.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class LanguageChangeListener implements DialogInterface.OnClickListener {
	final LocalePicker picker;
	final Context context;
	final String language;

	LanguageChangeListener(LocalePicker picker, Context context, String language) {
		this.picker = picker;
		this.context = context;
		this.language = language;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// commit() writes synchronously. An apply() could still be pending when System.exit ends
		// the process, and the choice would be lost.
		prefs.edit().putString("language", language).commit();

		// Restart the application so the new language is applied.
		String packageName = context.getPackageName();
		Intent launcherIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		// Makes the launcher activity the root of a new task, replacing the app's existing task.
		Intent restartIntent = android.content.Intent.makeRestartActivityTask(launcherIntent.getComponent());
		restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Marks the launch as an internal one.
        restartIntent.putExtra("ru.bellevio.android.iptv.internalLaunch", Boolean.TRUE);

        context.startActivity(restartIntent);
        // Kills the process so nothing from the old session outlives the restart.
        System.exit(0);
    }
}
