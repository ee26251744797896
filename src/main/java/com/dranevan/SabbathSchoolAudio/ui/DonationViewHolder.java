/*
 * Inflates the donation dialog layout for a caller to place, and answers the dialog's positive,
 * neutral and negative button callbacks by writing a log line for each, ignoring the which
 * argument.
 */
package com.dranevan.SabbathSchoolAudio.ui;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.dranevan.SabbathSchoolAudio.R;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

public class DonationViewHolder implements ISimpleDialogListener {
	View view;
	Context context;

	public DonationViewHolder(Context context) {
		view = View.inflate(context, R.layout.dialog_donation, null);
	}
	
	public View getView() {
		return view;
	}

	/**
	 * Lists the same radio button ids that DonationFragment uses.
	 */
	int[] ids = {
		R.id.donation_1,
		R.id.donation_2,
		R.id.donation_5,
		R.id.donation_10,
		R.id.donation_20,
		R.id.donation_50,
		R.id.donation_100
	};

	@Override
	public void onPositiveButtonClicked(int which) {
		Log.i("dranevan", "paypal?");
	}

	@Override
	public void onNeutralButtonClicked(int which) {
		Log.i("dranevan", "monthly");
	}

	@Override
	public void onNegativeButtonClicked(int which) {
		Log.i("dranevan", "google");
	}

}
