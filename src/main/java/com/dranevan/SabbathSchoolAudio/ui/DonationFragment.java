/*
 * Shows a donation dialog with radio choices of fixed amounts and two actions: one opens a PayPal
 * link for the chosen amount, the other starts an in-app purchase through PurchaseManager.
 * getContentView inflates the radio group and tags each button with its link resource and its
 * amount, so the selection helpers later read the choice straight from those tags. The host
 * activity supplies billing through onAttach, and that reference is cleared again on detach.
 */
package com.dranevan.SabbathSchoolAudio.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.RadioButton;

import com.dranevan.SabbathSchoolAudio.R;
import com.dranevan.SabbathSchoolAudio.billing.BillingServiceHolder;
import com.dranevan.SabbathSchoolAudio.billing.PurchaseManager;

import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

public class DonationFragment extends SimpleDialogFragment {
	View view;
	BillingServiceHolder holder = null;
	public static void show(FragmentActivity activity) {
		new DonationFragment().show(activity.getSupportFragmentManager(), TAG);
	}
	
	public View getContentView(Context context) {
		view = View.inflate(context, R.layout.dialog_donation, null);
		// The three arrays are parallel: index i pairs button ids[i] with paypals[i] and
		// amounts[i], so they must keep the same length and order.
		for (int i = 0; i < ids.length; ++i) {
			int id = ids[i];
			RadioButton button = view.findViewById(id);
			button.setTag(R.id.paypal_holder, paypals[i]);
			button.setTag(R.id.amount_holder, amounts[i]);
		}
		
		return view;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement BillingServiceHolder, otherwise this cast throws
		// ClassCastException when the dialog is attached.
		holder = (BillingServiceHolder)activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		holder = null;
	}

	protected ListAdapter getAdapter() {
		Context context = getActivity();
		
		return new ArrayAdapter<String>(context, R.layout.simple_radio_list_item_1,
			context.getResources().getStringArray(R.array.donations));
	}
	
	protected Builder build(Builder builder) {
		builder.setTitle(R.string.donation_title).
		setPositiveButton(R.string.donation_paypal, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPositiveButtonClicked(0);
			}
		}).
		setNegativeButton(R.string.donation_once, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNegativeButtonClicked(0);
			}
		}).
		setView(getContentView(getActivity()));
		return builder;
	}

	/**
	 * Returns the first checked button in ids order, or null when none is checked.
	 */
	public View findSelectedView(View view) {
		for (int id : ids) {
			RadioButton button = view.findViewById(id);
			if (button.isChecked())
				return button;
		}
		return null;
	}

	public int getSelectedAmount() {
		View radio = findSelectedView(view);
		// With nothing checked it falls back to 20, matching the paypal_20 default in getPaypalId.
		if (radio == null)
			return 20;
		return (Integer)radio.getTag(R.id.amount_holder);
	}

	public int getPaypalId() {
		View radio = findSelectedView(view);
		if (radio == null)
			return R.string.paypal_20;
		return (Integer)radio.getTag(R.id.paypal_holder);
	}

	protected final int[] ids = {
		R.id.donation_1,
		R.id.donation_2,
		R.id.donation_5,
		R.id.donation_10,
		R.id.donation_20,
		R.id.donation_50,
		R.id.donation_100
	};

	protected final int[] paypals = {
		R.string.paypal_1,
		R.string.paypal_2,
		R.string.paypal_5,
		R.string.paypal_10,
		R.string.paypal_20,
		R.string.paypal_50,
		R.string.paypal_100
	};
	protected final int[] amounts = { 1, 2, 5, 10, 20, 50, 100 };

	public void onPositiveButtonClicked(int which) {
		int id = getPaypalId();
		// For example, with the fifth button checked the tag holds R.string.paypal_20, and that
		// string is parsed as the URI to view.
		String url = String.format(getActivity().getString(id));
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(intent);
		
		Log.i("dranevan", String.format("paypal? %d", getSelectedAmount()));
	}

	public void onNeutralButtonClicked(int which) {
		Log.i("dranevan", "monthly");
	}

	public void onNegativeButtonClicked(int which) {
		int amount = getSelectedAmount();
		// Purchase errors are only logged, and the dialog is dismissed either way.
		PurchaseManager manager = PurchaseManager.newInstance(getActivity(), holder, null);
		try {
			manager.donate(getActivity(), amount);
		} catch (Exception e) {
			Log.i("dranevan", "donation error", e);
		}
		dismiss();
	}
	public static final String TAG = "donationfragment";
}
