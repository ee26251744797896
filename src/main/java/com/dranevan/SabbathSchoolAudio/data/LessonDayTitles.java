/*
 * Serializable holder for the four display texts of one lesson day, with its lesson index kept as
 * four plain ints so it serializes without the index object.
 */
package com.dranevan.SabbathSchoolAudio.data;

import java.io.Serializable;

public class LessonDayTitles implements Serializable
{
    String title;
    String subtitle;
    String notificationTitle;
    String notificationSubtitle;

    int year;
    int quarter;
    /**
     * Holds the lesson day, not a day of the month.
     */
    int day;
    int lesson;
    /**
     * Transient, so it is null after deserialization; getLessonIndex rebuilds it from the four
     * ints and caches it.
     */
    transient LessonIndex index;

    public LessonDayTitles() { }

    public LessonDayTitles(
            LessonIndex index,
            CharSequence title,
            CharSequence subtitle,
            CharSequence notificationTitle,
            CharSequence notificationSubtitle)
    {
        // Each text is stored as a String whatever CharSequence type the caller passes; a null
        // argument throws.
        this.title = title.toString();
        this.subtitle = subtitle.toString();
        this.notificationTitle = notificationTitle.toString();
        this.notificationSubtitle = notificationSubtitle.toString();

        this.year = index.getYear();
        this.quarter = index.getQuarter();
        this.lesson = index.getLesson();
        this.day = index.getLessonDay();
    }

    public LessonIndex getLessonIndex() {
        if (index == null) {
            index = new LessonIndex(year, quarter, lesson, day);
        }
        return index;
    }

    public CharSequence getTitle() { return title; }
    public CharSequence getSubtitle() { return subtitle; }
    public CharSequence getNotificationTitle() { return notificationTitle; }
    public CharSequence getNotificationSubtitle() { return notificationSubtitle; }

}
