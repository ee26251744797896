/*
 * Value type naming one lesson day by year, quarter, lesson and day, with no setters once built.
 * equals and hashCode use all four fields, and compareTo orders year first. getId turns an index
 * into a string id prefixed by the current_language string resource.
 */
package com.dranevan.SabbathSchoolAudio.data;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dranevan.SabbathSchoolAudio.R;

import java.io.Serializable;
import java.util.Locale;

/**
 * Position of a day: year, quarter 1-4, lesson from 1 (0 the introduction, 15 the summary), and
 * day within the lesson from 1 (0 the commentary).
 */
public class LessonIndex implements Serializable, Comparable {
    private int year;

    private int quarter;
    private int lesson;
    private int lessonDay;

    public LessonIndex(int year, int quarter, int lesson, int lessonDay)
    {
        this.year = year;
        this.quarter = quarter;
        this.lesson = lesson;
        this.lessonDay = lessonDay;
    }

    /**
     * Equal when year, quarter, lesson and day match; hashCode agrees, so collections find equal
     * indexes.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof LessonIndex))
            return false;
        LessonIndex other = (LessonIndex) obj;
        return other.year == year &&
                other.quarter == quarter &&
                other.lesson == lesson &&
                other.lessonDay == lessonDay;
    }

    @Override
    public int hashCode() {
        // Fields are packed with multipliers 5, 16 and 8, so quarters 0-4, lessons 0-15 and days
        // 0-7 give distinct hashes. E.g. 2017, 2, 3, 4 gives ((10085 + 2) * 16 + 3) * 8 + 4 =
        // 1291164.
        return ((year * 5 + quarter) * 16 + lesson) * 8 + lessonDay;
    }

    public int getYear() { return year; }

    public int getQuarter() { return quarter; }

    public int getLesson() { return lesson; }

    public int getLessonDay() { return lessonDay; }

    public void log(String key, String title)
    {
    }

    @Override
    public int compareTo(Object obj) {
        // The cast comes first, so a non-LessonIndex argument throws ClassCastException; a null
        // argument compares as equal.
        LessonIndex other = (LessonIndex)obj;
        if (other == null) {
            return 0;
        }
        // Order is year, then quarter, lesson and day, so day 0 sorts before day 1 of the same
        // lesson, and lesson 0 before lesson 1.
        if (year < other.getYear()) {
            return -1;
        }
        if (year > other.getYear()) {
            return 1;
        }
        if (quarter < other.getQuarter()) {
            return -1;
        }
        if (quarter > other.getQuarter()) {
            return 1;
        }
        if (lesson < other.getLesson()) {
            return -1;
        }
        if (lesson > other.getLesson()) {
            return 1;
        }
        if (lessonDay < other.getLessonDay()) {
            return -1;
        }
        if (lessonDay > other.getLessonDay()) {
            return 1;
        }
        return 0;
    }

    public String getId(Context context) {
        return getId(context, this);
    }

    public static String getId(Context context, LessonIndex lessonIndex) {
        // Locale.US keeps ASCII digits, and lesson is padded to two digits; year 2017, quarter 2,
        // lesson 3, day 4 gives the language string followed by -2017-2-03-4.
        return String.format(Locale.US, "%s-%d-%d-%02d-%d",
                context.getString(R.string.current_language),
                lessonIndex.getYear(),
                lessonIndex.getQuarter(),
                lessonIndex.getLesson(),
                lessonIndex.getLessonDay());
    }

    public static String getId(Context context, int year, int quarter, int lesson, int day) {
        // Unlike the LessonIndex form, lesson is not padded here, so the same values give
        // -2017-2-3-4 after the language string.
        return String.format(Locale.US, "%s-%d-%d-%d-%d",
                context.getString(R.string.current_language),
                year,
                quarter,
                lesson,
                day);
    }

    @NonNull
    @Override
    public String toString() {
        // Year and quarter are left out of this text.
        return String.format(Locale.US, "Lesson %d, day %d", lesson, lessonDay);
    }
}
