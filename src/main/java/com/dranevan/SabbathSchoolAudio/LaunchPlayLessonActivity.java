package com.dranevan.SabbathSchoolAudio;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.dranevan.SabbathSchoolAudio.billing.BillingServiceResolver;
import com.dranevan.SabbathSchoolAudio.billing.Callback;
import com.dranevan.SabbathSchoolAudio.billing.PurchaseManager;
import com.dranevan.SabbathSchoolAudio.data.Constants;
import com.dranevan.SabbathSchoolAudio.data.LessonIndex;
import com.dranevan.SabbathSchoolAudio.ui.lessons.CommentaryHelper;

/**
 * Plays a lesson's commentary when it is owned; otherwise asks to buy the lesson or the
 * subscription, and plays it once the purchase comes back.
 */
public class LaunchPlayLessonActivity extends AppCompatActivity implements Callback<PurchaseManager>,
		PurchaseManager.OnItemPurchased, View.OnClickListener, DialogInterface.OnDismissListener {

	private static final String PURCHASE_TAG = "purchase";
	private final BillingServiceResolver billingServiceResolver = new BillingServiceResolver();
	private PurchaseManager purchaseManager;
	int year;
	int quarter;
	int lesson;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		year = getIntent().getIntExtra("year", Constants.CURRENT_YEAR);
		quarter = getIntent().getIntExtra("quarter", Constants.CURRENT_QUARTER);
		lesson = getIntent().getIntExtra("lesson", 1);

		billingServiceResolver.onCreate(this);
		// accept decides between playing and the purchase prompt once the purchases are known.
		purchaseManager = PurchaseManager.newInstance(this, billingServiceResolver, this, true);
	}

	@Override
	public void accept(PurchaseManager purchaseManager) {
		this.purchaseManager = purchaseManager;
		if (purchaseManager.isPurchased(year, quarter, lesson)) {
			purchased(year, quarter, lesson);
		} else if (getSupportFragmentManager().findFragmentByTag(PURCHASE_TAG) == null) {
			Bundle arguments = new Bundle();
			arguments.putString("title", getString(R.string.purchase_title));
			arguments.putIntArray("buttons", new int[] {R.id.button_purchase_lesson, R.id.button_subscription});
			PurchaseFragment prompt = new PurchaseFragment();
			prompt.setArguments(arguments);
			prompt.setStyle(DialogFragment.STYLE_NORMAL, R.style.PurchaseDialog);
			prompt.setOnClickListener(this);
			prompt.setOnDismissListener(this);
			prompt.show(getSupportFragmentManager(), PURCHASE_TAG);
		}
	}

	@Override
	public void onClick(View v) {
		try {
			if (v.getId() == R.id.button_subscription) {
				purchaseManager.purchaseSubscription(this, year, quarter, lesson);
			} else {
				purchaseManager.purchaseLesson(this, year, quarter, lesson);
			}
		} catch (Exception e) {
			Toast.makeText(this, R.string.error_try_again, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null && purchaseManager.handleActivityResult(requestCode, resultCode, data, this)) {
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void purchased(int year, int quarter, int lesson) {
		new CommentaryHelper(null, null, null).playAudioFile(new LessonIndex(year, quarter, lesson, 0), this);
		finish();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		billingServiceResolver.onDestroy(this);
	}
}
