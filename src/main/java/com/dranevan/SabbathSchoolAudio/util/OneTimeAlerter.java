/*
 * Shows a themed alert once per preference key. The flag is read from the default shared
 * preferences. If the flag is not yet true, a dialog with the given title and string-resource
 * message is shown and the flag is set to true.
 */
package com.dranevan.SabbathSchoolAudio.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.view.ContextThemeWrapper;

import com.dranevan.SabbathSchoolAudio.R;

/**
 * Shows an alert dialog once and records under prefsKeyName that it was shown.
 */
public class OneTimeAlerter {
	public static void ConditionalShowAlert(Context context, String prefsKeyName, String title, int resID) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Boolean shown = prefs.getBoolean(prefsKeyName, false);
		if(shown == false) {
			String messageText = context.getResources().getString(resID);
			ContextThemeWrapper theContext = new ContextThemeWrapper(context, R.style.DialogStyleLight_Custom);
			new AlertDialog.Builder(theContext)
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setMessage(messageText)
	        .setPositiveButton("OK", new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
			        					}
			        )
	        .setTitle(title)
	        .show();
			
			// The flag is written right after show() rather than when the user presses OK, so the
			// alert counts as shown however it is closed. commit writes synchronously.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(prefsKeyName, true);
			editor.commit();
		}
	}
}
