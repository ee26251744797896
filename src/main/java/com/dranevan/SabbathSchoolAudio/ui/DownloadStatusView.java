/*
 * Shows download state as one of four icons, or none: hideAllExcept hides every icon, reveals at
 * most one and records it in visible, and the two query methods compare against that record. Each
 * constructor runs init, which inflates the layout and looks up the icons, so every setter can use
 * them.
 */
package com.dranevan.SabbathSchoolAudio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.dranevan.SabbathSchoolAudio.R;

public class DownloadStatusView extends RelativeLayout {
	/**
	 * Null until a setter runs, and again after disable, so both queries return false in those
	 * states.
	 */
	View visible = null;
	View pinIcon;
	View loadingIcon;
	View downloadingIcon;
	View discardIcon;

	public DownloadStatusView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public DownloadStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DownloadStatusView(Context context) {
		super(context);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.view_download_status, this);
		pinIcon = findViewById(R.id.icon_pin);
		discardIcon = findViewById(R.id.icon_discard);
		loadingIcon = findViewById(R.id.icon_loading);
		downloadingIcon = findViewById(R.id.icon_downloading);
	}

	public boolean isDownloaded() {
		return visible == discardIcon;
	}

	public boolean canStartDownload() {
		return visible == pinIcon;
	}

	public void disable() {
		hideAllExcept(null);
	}

	public void setDownloaded() {
		hideAllExcept(discardIcon);
	}

	public void setLoading() {
		hideAllExcept(loadingIcon);
	}

	public void setDownloading(int percent) {
		hideAllExcept(downloadingIcon);
	}

	public void setNotDownloaded() {
		hideAllExcept(pinIcon);
	}

	/**
	 * Hiding all four first keeps at most one icon visible, whatever the previous state was.
	 */
	private void hideAllExcept(View view) {
		pinIcon.setVisibility(GONE);
		loadingIcon.setVisibility(GONE);
		discardIcon.setVisibility(GONE);
		downloadingIcon.setVisibility(GONE);

		if (view != null)
			view.setVisibility(VISIBLE);
		visible = view;
	}

}
