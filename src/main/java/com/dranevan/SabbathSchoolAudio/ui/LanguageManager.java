/*
 * Switches the app's resource locale to a language code and remembers the code in the private
 * preferences file "language" under key "language", so loadLanguage can reapply it on a later
 * start.
 */
package com.dranevan.SabbathSchoolAudio.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LanguageManager {
	/**
	 * Applies the saved language. If none was saved, it uses the device language, e.g. "fr" for a
	 * French device.
	 */
	public static void loadLanguage(Context context) {
		String language = context.getSharedPreferences("language", Context.MODE_PRIVATE).
			getString("language", "");
		if (0 == language.length()) // language wasn't selected, use default
			language = Locale.getDefault().getLanguage();
		
		setLanguageLocale(context, language);
	}
	
	public static Locale getLanguageLocale(Context context) {
		Configuration config = context.getResources().getConfiguration();
		return config.locale;
	}
	
	public static boolean setLanguageLocale(Context context, Intent intent) {
		if (null == intent)
			return false;

		String locale = intent.getStringExtra("language");
				
		if (null == locale)
			return false;
		
		// Any failure while applying the locale is reported as false rather than thrown.
		try {
			return setLanguageLocale(context, locale);
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean setLanguageLocale(Context context, String locale) {
		Resources res = context.getResources();
		Configuration config = res.getConfiguration();
		Locale l = new Locale(locale);
		// Locale comparison includes the country, so new Locale("fr") is not equal to a current
		// fr_FR configuration and the update still runs.
		if (l.equals(config.locale))
			return false;
		config.locale = new Locale(locale);
		res.updateConfiguration(config, res.getDisplayMetrics());
		SharedPreferences prefs = context.getSharedPreferences("language", Context.MODE_PRIVATE);
		// Saved only after a real change; an equal locale returns false before anything is
		// written.
		prefs.edit().putString("language", locale).commit();
		return true;
	}
}
