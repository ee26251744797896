/*
 * Renders one lesson or commentary row with a title, a subtitle and a download pin, and maps
 * download state onto it. update asks getViewType for a state code based on the row's lesson index
 * and a DownloadService, then updateByViewType calls one of the set methods. Those methods differ
 * in enabled state, pin progress and check, pin visibility, and whether the pin container takes
 * clicks. Taps on the pin are forwarded to an OnPinClickListener.
 */
package com.dranevan.SabbathSchoolAudio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranevan.SabbathSchoolAudio.R;
import com.dranevan.SabbathSchoolAudio.data.LessonIndex;
import com.dranevan.SabbathSchoolAudio.ui.lessons.LessonsAndCommentaryAdapter;
import com.dranevan.downloader.DownloadService;

public class LessonAndCommentaryListItemView extends RelativeLayout implements
	View.OnClickListener, TitleAndSubtitleView {

	/**
	 * Kept from construction so getViewType can resolve the lesson id.
	 */
	Context context;
	PinProgressButton pin;
	View pinContainer;
	OnPinClickListener listener = null;
	TextView text1;
	TextView text2;

	public LessonAndCommentaryListItemView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public LessonAndCommentaryListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LessonAndCommentaryListItemView(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.simple_expandable_list_item_2, this);
		
		this.context = context;

		pinContainer = findViewById(R.id.download_status_container);
		// Clicks go to onClick, which forwards them to the pin listener; the state setters add or
		// remove this listener.
		pinContainer.setOnClickListener(this);
		pin = findViewById(R.id.download_status);
		text1 = findViewById(android.R.id.text1);
		text2 = findViewById(android.R.id.text2);
	}

	public void setDisabled() {
		setEnabled(false);
		text1.setEnabled(false);
		// INVISIBLE rather than GONE keeps the pin's space, so the row layout does not shift.
		pinContainer.setVisibility(View.INVISIBLE);
		pinContainer.setOnClickListener(null);
	}

	public void setUnAvailable() {
		setEnabled(true);
		text1.setEnabled(true);
		pinContainer.setVisibility(View.INVISIBLE);
		pinContainer.setOnClickListener(null);
	}

	public void setAvailable() {
		setEnabled(true);
		text1.setEnabled(true);
		// Available shows an empty, unchecked pin, while downloaded shows it full at 100 and
		// checked; both accept taps.
		pin.setProgress(0);
		pin.setChecked(false);
		pinContainer.setVisibility(View.VISIBLE);
		pinContainer.setOnClickListener(this);
	}

	public void setDownloaded() {
		setEnabled(true);
		text1.setEnabled(true);
		pin.setProgress(100);
		pin.setChecked(true);
		pinContainer.setVisibility(View.VISIBLE);
		pinContainer.setOnClickListener(this);
	}

	public void setDownloading(int progress) {
		setEnabled(true);
		text1.setEnabled(true);
		pin.setProgress(progress);
		pin.setChecked(true);
		pinContainer.setVisibility(View.VISIBLE);
		// While downloading or queued, the pin is shown checked but ignores taps.
		pinContainer.setOnClickListener(null);
	}

	public void setQueued() {
		setEnabled(true);
		text1.setEnabled(true);
		pin.setChecked(true);
		pin.setProgress(0);
		pinContainer.setVisibility(View.VISIBLE);
		pinContainer.setOnClickListener(null);
	}

	public void update(DownloadService service) {
		int type = getViewType(service);
		updateByViewType(type, service);
	}

	// view types: 0 available, 1 no lesson index, 2 downloading, 3 downloaded,
	// 4 queued, 5 unavailable, 6 disabled
	public void updateByViewType(int type, DownloadService service) {
		// A code that matches no case leaves the row in whatever state it was in before.
		switch (type) {
		case 0:
			// Even a downloadable lesson shows as unavailable when there is no service or the
			// service reports it cannot download.
			if (service == null || !service.canDownload())
				setUnAvailable();
			else
				setAvailable();
			break;
		case LessonsAndCommentaryAdapter.DOWNLOADING:
			// This type only comes from getViewType with a non-null service, so service is not null
			// here.
			setDownloading(service.getProgress());
			break;
		case LessonsAndCommentaryAdapter.NO_DOWNLOAD:
			setUnAvailable();
			break;
		case LessonsAndCommentaryAdapter.DOWNLOADED:
			setDownloaded();
			break;
		case LessonsAndCommentaryAdapter.QUEUED:
			setQueued();
			break;
		case LessonsAndCommentaryAdapter.DISABLED:
			setDisabled();
			break;
		}
	}

	/**
	 * Checks state in a fixed order: downloaded, then downloading, then queued, otherwise
	 * available. Without a service every item is NO_DOWNLOAD. DISABLED is never produced here.
	 */
	public static int getViewType(String id, DownloadService service) {
		if (service != null) {
			if (service.isDownloaded(id))
				return LessonsAndCommentaryAdapter.DOWNLOADED;
			else if (service.isDownloading(id))
				return LessonsAndCommentaryAdapter.DOWNLOADING;
			else if (service.isQueued(id))
				return LessonsAndCommentaryAdapter.QUEUED;
			else
				return 0;
		} else {
			return LessonsAndCommentaryAdapter.NO_DOWNLOAD;
		}
	}

	public interface OnPinClickListener {
		public void onPinClick(LessonAndCommentaryListItemView item);
	}

	public int getViewType(DownloadService service) {
		// Without a lesson index the code is 1, and the service is not consulted.
		if (lessonIndex == null)
			return 1;

		return getViewType(lessonIndex.getId(context), service);
	}

	@Override
	public void setSubtitle(CharSequence subtitle) {
		text2.setText(subtitle);
	}

	@Override
	public void setTitle(CharSequence title) {
		text1.setText(title);
	}

	/**
	 * Only one listener is held: setting a new one replaces the old, and null stops forwarding.
	 */
	public void setPinOnClickListener(OnPinClickListener listener) {
		this.listener = listener;
	}

	@Override
	public LessonIndex getLessonIndex() {
		return lessonIndex;
	}

	@Override
	public void setLessonIndex(LessonIndex lessonIndex) {
		this.lessonIndex = lessonIndex;
	}
	
	/**
	 * Null until setLessonIndex is called.
	 */
	LessonIndex lessonIndex;

	@Override
	public void onClick(View v) {
		// With no listener set, pin taps are ignored.
		if (listener != null)
			listener.onPinClick(this);
	}
}
