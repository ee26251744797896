/*
 * Describes one downloadable audio file for the downloader: its URL, an id taken from LessonIndex,
 * an .mp3 file name and a JSON string of view and notification titles. The public constructor
 * covers a single lesson day. The two factories build a quarter's introduction at lesson 0 and its
 * summary at lesson 15, both at day 0 and both using the commentary URL. Entries are matched by id
 * alone.
 */
package com.dranevan.SabbathSchoolAudio.data;

import android.content.Context;
import android.util.Log;

import com.dranevan.SabbathSchoolAudio.player.AudioService;
import com.dranevan.SabbathSchoolAudio.ui.LessonTextCreator;
import com.dranevan.downloader.DownloaderDataEntry;
import com.google.gson.Gson;

public class DataEntry implements DownloaderDataEntry {

	String url;
	String id;
	String data;

	/**
	 * Year, quarter, lesson and day this entry stands for; isPublic reads the day from it.
	 */
	LessonIndex index;

	public static DataEntry createIntroduction(Context context, Quarter quarter) {
		DataEntry entry = new DataEntry();
		entry.index = new LessonIndex(quarter.year, quarter.quarterNumber, 0, 0);
		entry.id = entry.index.getId(context);

		entry.url = AudioService.getCommentaryUrl(context, quarter.year, quarter.quarterNumber, 0);

		LessonTextCreator creator = new LessonTextCreator(context);
		LessonDayTitles titles = new LessonDayTitles(entry.index,
				creator.getIntroductionViewTitle(quarter),
				creator.getIntroductionViewSubtitle(quarter),
				creator.getIntroductionNotificationTitle(quarter),
				creator.getIntroductionNotificationSubtitle(quarter));

		// The titles are serialized to JSON here and handed out unchanged by jsonData.
		entry.data = new Gson().toJson(titles);
		return entry;

	}

	public static DataEntry createSummary(Context context, Quarter quarter) {
		DataEntry entry = new DataEntry();
		entry.index = new LessonIndex(quarter.year, quarter.quarterNumber, 15, 0);
		entry.id = entry.index.getId(context);

		entry.url = AudioService.getCommentaryUrl(context, quarter.year, quarter.quarterNumber, 15);

		LessonTextCreator creator = new LessonTextCreator(context);
		LessonDayTitles titles = new LessonDayTitles(entry.index,
				creator.getSummaryViewTitle(quarter),
				creator.getSummaryViewSubtitle(quarter),
				creator.getSummaryNotificationTitle(quarter),
				creator.getSummaryNotificationSubtitle(quarter));

		entry.data = new Gson().toJson(titles);
		return entry;
	}

	public DataEntry(Context context, LessonDay day) {
		Quarter quarter = day.lesson.quarter;

		index = new LessonIndex(
				quarter.year,
				quarter.quarterNumber,
				day.lessonNumber,
				day.dayNumber
		);

		id = index.getId(context);

		// Day 0 of a lesson plays the lesson's commentary; other days get their lesson URL from
		// AudioService.
		if (day.dayNumber == 0)
			url = AudioService.getCommentaryUrl(context, index.getYear(), index.getQuarter(), index.getLesson());
		else
			url = AudioService.getLessonUrl(context, index, day);

		LessonTextCreator creator = new LessonTextCreator(context);
		LessonDayTitles titles = new LessonDayTitles(index,
				creator.getViewTitle(day),
				creator.getViewSubtitle(day),
				creator.getNotificationTitle(day),
				creator.getNotificationSubtitle(day));


		Gson gson = new Gson();
		data = gson.toJson(titles);

		// Logs the JSON and a title read back from it, which shows the data deserializes.
		Log.i("dranevan", "json data: " + data);
		Log.i("dranevan", "title: " + gson.fromJson(data, LessonDayTitles.class).getNotificationTitle().toString());
	}

	private DataEntry() {
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public boolean isPublic() {

		// Only day-0 entries are not public, and that includes every introduction and summary.
		return index.getLessonDay() != 0;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getFilename() {
		return id + ".mp3";
	}


	@Override
	public String jsonData() {
		return data;
	}

	@Override
	public boolean equals(DownloaderDataEntry downloaderDataEntry) {
		return getId().equals(downloaderDataEntry.getId());
	}



}
