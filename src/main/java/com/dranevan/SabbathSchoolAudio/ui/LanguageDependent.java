/*
 * Tracks the current resource locale: the first check only records it and returns false, and later
 * checks return true once each time it changes.
 */
package com.dranevan.SabbathSchoolAudio.ui;

import android.content.Context;

import java.util.Locale;

public class LanguageDependent {
	Locale locale = null;

	public LanguageDependent() { }
	
	public boolean checkUpdateLanguage(Context context) {
		Locale locale = LanguageManager.getLanguageLocale(context);

		if (this.locale == null) {
			this.locale = locale;
			return false;
		}
		if (!this.locale.equals(locale)) {
			this.locale = locale;
			return true;
		}
		return false;
	}
}
