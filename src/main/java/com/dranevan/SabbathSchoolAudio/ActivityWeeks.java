package com.dranevan.SabbathSchoolAudio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.android.vending.billing.IInAppBillingService;
import com.dranevan.SabbathSchoolAudio.billing.BillingServiceHolder;
import com.dranevan.SabbathSchoolAudio.billing.BillingServiceResolver;
import com.dranevan.SabbathSchoolAudio.billing.Callback;
import com.dranevan.SabbathSchoolAudio.billing.PurchaseManager;
import com.dranevan.SabbathSchoolAudio.data.Constants;
import com.dranevan.SabbathSchoolAudio.data.QuarterAttributes;
import com.dranevan.SabbathSchoolAudio.player.AudioController;
import com.dranevan.SabbathSchoolAudio.player.AudioService;
import com.dranevan.SabbathSchoolAudio.ui.DonationFragment;
import com.dranevan.SabbathSchoolAudio.ui.LanguageManager;
import com.dranevan.SabbathSchoolAudio.ui.PlayerView;
import com.dranevan.SabbathSchoolAudio.ui.commentaries.CommentariesFragment;
import com.dranevan.SabbathSchoolAudio.ui.lessons.LessonsAndCommentaryFragment;
import com.dranevan.SabbathSchoolAudio.ui.myitems.MyItemsFragment;
import com.dranevan.downloader.DownloadService;
import com.google.android.gms.analytics.GoogleAnalytics;

/**
 * Main screen: the current quarter's lessons, the commentaries or the downloads, with the mini
 * player below. It binds the download and audio services and hands them to the list and player.
 */
public class ActivityWeeks extends AppCompatActivity implements PurchaseManager.Holder, BillingServiceHolder, Callback<PurchaseManager> {

	private final BillingServiceResolver billingServiceResolver = new BillingServiceResolver();
	private PurchaseManager purchaseManager;
	private DownloadService downloadService;
	private AudioController audioController;
	private AudioFragment fragment;
	private PlayerView player;

	private final ServiceConnection downloadConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			if (service instanceof DownloadService.DownloadServiceBinder) {
				downloadService = ((DownloadService.DownloadServiceBinder) service).getService();
				fragment.setDownloadService(downloadService);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			downloadService = null;
		}
	};

	private final ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			if (service instanceof AudioController) {
				audioController = (AudioController) service;
				player.setPlayerController(audioController);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioController = null;
			player.setPlayerController(null);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LanguageManager.loadLanguage(this);
		setContentView(R.layout.activity_weeks);
		player = findViewById(R.id.player);

		billingServiceResolver.onCreate(this);
		purchaseManager = PurchaseManager.newInstance(this, billingServiceResolver, this, true);

		fragment = (AudioFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		if (fragment == null) {
			show(createLessonsFragment());
		}

		bindService(new Intent(this, DownloadService.class), downloadConnection, Context.BIND_AUTO_CREATE);
		bindService(new Intent(this, AudioService.class), audioConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// The player notification names the week that plays.
		fragment.expandGroup(intent.getIntExtra("group", -1));
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (audioController != null) {
			audioController.setAudioControllerStateChangedListener(null);
		}
		unbindService(audioConnection);
		unbindService(downloadConnection);
		billingServiceResolver.onDestroy(this);
	}

	private LessonsAndCommentaryFragment createLessonsFragment() {
		Resources resources = getResources();
		int resId = QuarterAttributes.getQuarterId(resources, Constants.CURRENT_YEAR, Constants.CURRENT_QUARTER);
		TypedArray quarters = resources.obtainTypedArray(R.array.quarters);
		int index = 0;
		while (index < quarters.length() - 1 && quarters.getResourceId(index, 0) != resId) {
			index++;
		}
		quarters.recycle();
		return LessonsAndCommentaryFragment.create(resId,
				QuarterAttributes.hasCommentary(resources, index),
				QuarterAttributes.hasIntroduction(resources, index),
				QuarterAttributes.hasSummary(resources, index));
	}

	private void show(AudioFragment fragment) {
		this.fragment = fragment;
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitNow();
		if (downloadService != null) {
			fragment.setDownloadService(downloadService);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.weeks, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_lessons:
			show(createLessonsFragment());
			return true;
		case R.id.menu_commentaries:
			show(CommentariesFragment.create(QuarterAttributes.getQuarterId(getResources(), Constants.CURRENT_YEAR, Constants.CURRENT_QUARTER)));
			return true;
		case R.id.menu_downloads:
			show(MyItemsFragment.create());
			return true;
		case R.id.menu_donate:
			DonationFragment.show(this);
			return true;
		case R.id.menu_support:
			startActivity(new Intent(this, PurchaseActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public PurchaseManager getPurchaseManager() {
		return purchaseManager;
	}

	@Override
	public void accept(PurchaseManager purchaseManager) {
		this.purchaseManager = purchaseManager;
	}

	@Override
	public IInAppBillingService getBillingService() {
		return billingServiceResolver.getBillingService();
	}

	@Override
	public void notify(Callback<IInAppBillingService> callback) {
		billingServiceResolver.notify(callback);
	}
}
