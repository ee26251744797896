/*
 * Mirrors the DownloadService state in its own lists by listening to the service's events. A UI
 * can then read downloaded, queued, current and progress without touching the service's
 * collections. Each change event updates these fields and calls the matching method of the one
 * follower listener, if one is set. onListsRefreshed copies both lists again from the service.
 */
package com.dranevan.downloader;

import com.dranevan.downloader.internal.DataEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DownloadServiceDataFollower implements DownloadService.DownloadServiceListener {

	public interface DownloadServiceFollowerListener {
		void onDownloadedUpdated(DownloadServiceDataFollower follower);

		void onCurrentUpdated(DownloadServiceDataFollower follower);

		void onQueueUpdated(DownloadServiceDataFollower follower);
	}

	DownloaderDataEntry current = null;
	int progress = 0;
	DownloadServiceFollowerListener listener = null;
	List<DownloaderDataEntry> downloaded = new ArrayList<DownloaderDataEntry>();
	List<DownloaderDataEntry> queued = new ArrayList<DownloaderDataEntry>();

	@Override
	public void onListsRefreshed(DownloadService downloadService) {
		// The lists are cleared first because the service's copy methods append to the list passed
		// in.
		downloaded.clear();
		queued.clear();
		downloadService.copyDownloadedCollection(downloaded);
		downloadService.copyQueueCollection(queued);
	}

	@Override
	public void onItemQueued(DownloadService downloadService,
			DownloaderDataEntry entry) {
		queued.add(new DataEntry(entry));
		onQueueUpdated();
	}

	@Override
	public void onBeginDownload(DownloadService downloadService,
			DownloaderDataEntry entry) {
		// The queued copy with the same id becomes current and leaves the queue list; if none
		// matches, a new copy is used.
		Iterator<DownloaderDataEntry> iter = queued.iterator();
		DownloaderDataEntry match = null;
		while (iter.hasNext()) {
			DownloaderDataEntry n = iter.next();
			if (n.getId().equals(entry.getId())) {
				match = n;
				break;
			}
		}

		if (match != null) {
			queued.remove(match);
			current = match;
		} else {
			current = new DataEntry(entry);
		}
		onCurrentUpdated();
	}

	@Override
	public void onPublishProgress(DownloadService downloadService,
			DownloaderDataEntry entry, int progress) {
		this.progress = progress;
		// A progress event that arrives without a begin event still sets current, from a copy of
		// the entry.
		if (current == null) {
			current = new DataEntry(entry);
		}
		onCurrentUpdated();
	}

	@Override
	public void onFinishDownload(DownloadService downloadService,
			DownloaderDataEntry entry) {
		current = null;
		progress = 0;
		// The finished entry is appended as a copy, and the downloaded listener is called before
		// the current listener.
		downloaded.add(new DataEntry(entry));

		onDownloadsUpdated();
		onCurrentUpdated();
	}

	@Override
	public void onItemDeleted(DownloadService downloadService,
			DownloaderDataEntry entry) {
		// Entries are matched by id, not by object, because the service passes its own instance
		// and these lists hold copies.
		Iterator<DownloaderDataEntry> iter = downloaded.iterator();
		DownloaderDataEntry match = null;
		while (iter.hasNext()) {
			DownloaderDataEntry n = iter.next();
			if (n.getId().equals(entry.getId())) {
				match = n;
				break;
			}
		}

		if (match != null) {
			downloaded.remove(match);
			onDownloadsUpdated();
		}
	}

	/**
	 * Returns the live list, not a copy, so its contents change as events arrive.
	 */
	public List<DownloaderDataEntry> getDownloaded() {
		return downloaded;
	}

	public List<DownloaderDataEntry> getQueued() {
		return queued;
	}

	public DownloaderDataEntry getCurrent() {
		return current;
	}

	public int getProgress() {
		return progress;
	}

	private void onCurrentUpdated() {
		if (listener == null) {
			return;
		}

		listener.onCurrentUpdated(this);
	}

	private void onDownloadsUpdated() {
		if (listener == null) {
			return;
		}

		listener.onDownloadedUpdated(this);
	}

	private void onQueueUpdated() {
		if (listener == null) {
			return;
		}

		listener.onQueueUpdated(this);
	}

	public void setDownloadServiceFollowerListener(
			DownloadServiceFollowerListener listener) {
		this.listener = listener;
	}

}
