package ru.bellevio.android.iptv.common.util;

import android.content.Context;
import android.preference.PreferenceManager;

import free.load.dimon.tv.R;

/**
 * Turns the "active_theme" preference into one of three style variants: standard, no action bar,
 * and no action bar with a transparent status bar. Each variant has a dark and a light style. An
 * unset preference counts as dark. A stored name that matches neither theme leaves the context's
 * theme unchanged. Each method must run before the context inflates its views.
 */
public class Themes {
	
	public static final int DEFAULT_THEME = 0;
	
	private static String getName(Context context) {
		 
		// When the preference is missing, the dark theme's value string is returned, so the caller
		// never gets null.
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString("active_theme", context.getString(R.string.theme_value_dark));
	}
	
	public static void applyThemeNoActionBar(Context context) {

        int theme;

		String name = getName(context);

		// Theme names are compared with string resources, not constants, so the stored value must
		// match the resource text exactly.
		if (name.equals(context.getString(R.string.theme_value_dark))) {
			theme = R.style.Theme_IPTV_NoActionBar;

		} else if (name.equals(context.getString(R.string.theme_value_light))) {
			theme = R.style.Theme_IPTV_Light_NoActionBar;

		} else
			return;

		context.setTheme(theme);
	}
	
	public static void applyTheme(Context context) {

        int theme;

		String name = getName(context); 

		if (name.equals(context.getString(R.string.theme_value_dark))) {
			theme = R.style.Theme_IPTV;

		} else if (name.equals(context.getString(R.string.theme_value_light))) {
			theme = R.style.Theme_IPTV_Light;
			
		} else 
			return;

		context.setTheme(theme);
	}

	public static void applyThemeTransparentStatusBar(Context context) {

        int theme;
		
		String name = getName(context);
		
		if (name.equals(context.getString(R.string.theme_value_dark))) {
			theme = R.style.Theme_IPTV_NoActionBar_TransparentStatusBar;

		} else if (name.equals(context.getString(R.string.theme_value_light))) {
			theme = R.style.Theme_IPTV_Light_NoActionBar_TransparentStatusBar;
			
		} else 
			return;

		context.setTheme(theme);
	}

}
