/*
 * Backs a ListView of downloaded entries with three kinds of row: a single loading row while
 * downloading is set, a single empty-message row when the list is empty, and otherwise one
 * two-line row per entry. Each entry row parses the entry's jsonData with Gson into
 * LessonDayTitles to get its title and subtitle. setItems replaces the list and clears
 * downloading, and both setters call notifyDataSetChanged so the ListView redraws.
 */
package com.dranevan.SabbathSchoolAudio.ui.myitems;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dranevan.SabbathSchoolAudio.R;
import com.dranevan.SabbathSchoolAudio.data.LessonDayTitles;
import com.dranevan.downloader.DownloadService;
import com.dranevan.downloader.DownloaderDataEntry;
import com.google.gson.Gson;

import java.util.ArrayList;

public class MyItemsAdapter extends BaseAdapter {

	private final static int TYPE_DOWNLOADED = 0;
	private final static int TYPE_DOWNLOADING = 1;
	private final static int TYPE_LOADING = 2;
	private final static int TYPE_EMPTY = 3;
	private final static int TYPE_ITEM = 4;
	DownloadService service = null;
	ArrayList<DownloaderDataEntry> list = new ArrayList<DownloaderDataEntry>();
	boolean downloading = false;
	Context context;

	public MyItemsAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		// Each placeholder state still takes one row, and getItem returns null for that row.
		if (downloading || list.size() == 0) {
			return 1;
		}
		return list.size();
	}

	@Override
	public DownloaderDataEntry getItem(int position) {
		if (downloading) {
			return null;
		}

		if (list.size() == 0) {
			return null;
		}

		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		if (!downloading && list.size() != 0) {
			return position;
		}
		return 0;
	}

	public void setDownloadService(DownloadService service) {
		this.service = service;
		notifyDataSetChanged();
	}

	/**
	 * A null argument becomes an empty list, so getCount and getItemViewType show the empty row
	 * instead of failing on null.
	 */
	public void setItems(ArrayList<DownloaderDataEntry> items) {
		if (items == null) {
			downloading = false;
			list = new ArrayList<DownloaderDataEntry>();
			notifyDataSetChanged();
		} else {
			downloading = false;
			list = items;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getItemViewType(int position) {
		if (downloading) {
			return TYPE_DOWNLOADING;
		} else if (list.size() == 0) {
			return TYPE_EMPTY;
		} else {
			return TYPE_ITEM;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		View v = convertView;
		if (v == null) {
			if (type == TYPE_DOWNLOADING) {
				// The loading row gets no view holder, so if it is recycled it reaches the holder
				// check below and is returned unchanged.
				return View.inflate(context, R.layout.downloads_loading, null);
			} else if (type == TYPE_EMPTY) {
				v = View.inflate(context, R.layout.simple_expandable_list_item_1,
						null);
				((TextView) v.findViewById(android.R.id.text1))
						.setText(R.string.downloads_empty);
				return v;
			} else {
				v = View.inflate(context, R.layout.simple_expandable_list_item_2,
						null);
				// The holder is stored under R.id.view_holder so that a recycled entry row skips
				// the findViewById lookups.
				Holder holder = new Holder(v);
				v.setTag(R.id.view_holder, holder);
			}
		}

		Holder holder = (Holder) v.getTag(R.id.view_holder);
		if (holder == null) {
			// recycled loading or empty row, nothing to fill in
			return v;
		}
		DownloaderDataEntry entry = getItem(position);
		// A new Gson parses the entry's JSON each time the row is bound.
		LessonDayTitles titles = new Gson().fromJson(entry.jsonData(), LessonDayTitles.class);
		holder.title.setText(titles.getNotificationTitle());
		holder.subtitle.setText(titles.getNotificationSubtitle());
		return v;
	}

	@Override
	public int getViewTypeCount() {
		// ListView keeps one recycle pool per type, so every value getItemViewType returns must
		// stay below this count (0 to 4 here).
		return 5;
	}

	private class Holder {
		public TextView title;
		public TextView subtitle;

		public Holder(View view) {
			title = view.findViewById(android.R.id.text1);
			subtitle = view.findViewById(android.R.id.text2);
		}
	}
}
