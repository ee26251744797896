package com.dranevan.SabbathSchoolAudio;

import android.support.v4.app.Fragment;

import com.dranevan.downloader.DownloadService;

/**
 * Base of the lists that ActivityWeeks shows: it hands them the download service and the week to
 * open.
 */
public abstract class AudioFragment extends Fragment {
	public abstract void expandGroup(int groupPosition);

	public abstract void setDownloadService(DownloadService downloadService);

	public void selectToday() {
	}
}
