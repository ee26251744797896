/*
 * Builds the localized text shown for quarters, lessons and lesson days, both in list rows and in
 * notifications. The constructor reads the locale, the day and month names and the fixed words
 * from resources once, so an instance keeps the language it was created with. Day number 0 stands
 * for the lesson's commentary and gets its own wording in each method.
 */
package com.dranevan.SabbathSchoolAudio.ui;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;

import com.dranevan.SabbathSchoolAudio.R;
import com.dranevan.SabbathSchoolAudio.data.Date;
import com.dranevan.SabbathSchoolAudio.data.Lesson;
import com.dranevan.SabbathSchoolAudio.data.LessonDay;
import com.dranevan.SabbathSchoolAudio.data.Quarter;

import java.util.Locale;

public class LessonTextCreator {
	Locale locale;
	Context context;
	String lessonWord;
	String commentary;
	String introduction;
	String summary;
	public LessonTextCreator(Context context) {
		Resources res = context.getResources();
		locale = res.getConfiguration().locale;
		this.context = context;
		dayNames = res.getStringArray(R.array.day_names);
		monthNames = res.getStringArray(R.array.month_names);
		lessonWord = res.getString(R.string.lesson);
		commentary = res.getString(R.string.commentary);
		introduction = res.getString(R.string.introduction);
		summary = res.getString(R.string.summary);
	}

	String dayNames[];
	String monthNames[];

	public String dateRangeToString(Date startDate, Date endDate) {
		// Example: with month name March, start day 3 and end day 9 give "March 3-9"; getMonth
		// must be a valid index into month_names.
		if (startDate.getMonth() == endDate.getMonth())
			return String.format(locale, "%s %d-%d",
					monthNames[startDate.getMonth()], startDate.getDay(),
					endDate.getDay());

		// Across months both ends carry a month name, e.g. "March 28-April 3"; when
		// capitalize_months is false the second half is lowercased, giving "March 28-april 3".
		if (context.getResources().getBoolean(R.bool.capitalize_months))
			return String.format(locale, "%s-%s",
				getDateString(startDate), getDateString(endDate));
		else
			return String.format(locale, "%s-%s",
				getDateString(startDate), getDateString(endDate).toLowerCase(locale));
	}

	public String getDateString(Date date) {
		return String.format(locale, "%s %d",
			monthNames[date.getMonth()], date.getDay());
	}
	public CharSequence getIntroductionViewTitle(Quarter quarter) {
		return introduction;
	}


	/**
	 * Notification title and subtitle swap the view ones: the lesson title goes on top and the
	 * word introduction below.
	 */
	public CharSequence getIntroductionNotificationTitle(Quarter quarter) {
		return getIntroductionViewSubtitle(quarter);
	}

	public CharSequence getIntroductionViewSubtitle(Quarter quarter) {
		// With lessons, the first list entry supplies the title; otherwise the second does, so the
		// list must then hold at least two entries.
		if (quarter.hasLessons) {
			Lesson lesson = quarter.lessons.get(0);
			return Html.fromHtml(lesson.title);
		} else {
			Lesson lesson = quarter.lessons.get(1);
			return Html.fromHtml(lesson.title);
		}
	}

	public CharSequence getIntroductionNotificationSubtitle(Quarter quarter) {
		return getIntroductionViewTitle(quarter);
	}

	public CharSequence getSummaryViewTitle(Quarter quarter) {
		return summary;
	}
	public CharSequence getSummaryViewSubtitle(Quarter quarter) {
		return getIntroductionViewSubtitle(quarter);
	}
	public CharSequence getSummaryNotificationTitle(Quarter quarter) {
		return getIntroductionViewSubtitle(quarter);
	}

	public CharSequence getSummaryNotificationSubtitle(Quarter quarter) {
		return getSummaryViewTitle(quarter);
	}
	public CharSequence getViewTitle(Lesson lesson) {
		return Html.fromHtml(lesson.title);
	}

	public CharSequence getViewSubtitle(Lesson lesson) {
		String date = dateRangeToString(lesson.startDate, lesson.endDate);
		return String.format(locale, "%s %d: %s", lessonWord,
			lesson.lessonNumber, date);
	}

	public CharSequence getViewTitle(LessonDay day) {
		if (0 == day.dayNumber) {
			return commentary;
		} else {
			return Html.fromHtml(day.title);
		}
	}

	public CharSequence getViewSubtitle(LessonDay day) {
		String date = dateRangeToString(day.lesson.startDate,
				day.lesson.endDate);

		if (day.dayNumber == 0) {
			return date;
		} else {
			return String.format(locale, "%s - %s", getDayName(day),
					getDateString(day.date));
		}
	}

	private String getDayName(LessonDay day) {
		// The modulo keeps the index inside the array; with seven names, day number 7 maps to
		// index 0.
		return dayNames[day.dayNumber % dayNames.length];
	}

	public CharSequence getNotificationTitle(LessonDay day) {
		if (0 == day.dayNumber) {
			// Gives, for example, "Lesson 3 - Commentary" when those are the resource words.
			return String.format(locale, "%s %d - %s", lessonWord,
			day.lessonNumber, commentary);
		} else {
			return String.format(locale, "%s %d - %s",
					context.getString(R.string.lesson),
					day.lessonNumber, dayNames[day.dayNumber
							% dayNames.length]);
		}
	}

	public CharSequence getNotificationSubtitle(LessonDay day) {
		if (0 == day.dayNumber) {
			Lesson lesson = day.lesson;
			return Html.fromHtml(lesson.title);
		} else {
			// Regular days reuse the day's own title as the subtitle.
			return getViewTitle(day);
		}
	}
}
