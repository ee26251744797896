/*
 * Holds one day of a lesson, with its date and audio string. They are read from a typed array
 * whose entries 0-3 and 5 hold the title, year, month, day and audio resource ids; entry 4 is not
 * read. Lesson.setViewTitles later fills dayNumber, lesson and lessonNumber through setTitles.
 */
package com.dranevan.SabbathSchoolAudio.data;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

public class LessonDay {
    public int year, month, day;
    public String title, audio;
    
    public Date date;
    public int dayNumber, lessonNumber;
    public Lesson lesson;

    private static int ID_TITLE = 0;
    private static int ID_YEAR = 1;
    private static int ID_MONTH = 2;
    private static final int ID_DAY = 3;
    private static final int ID_AUDIO = 5;

    public LessonDay(String title, int year, int month, int day)
    {
        this.title = title;
        this.month = month;
        this.day = day;
        this.year = year;
        this.date = new Date(year, month, day);
        this.audio = "";
    }

    public LessonDay(Context context, int resourceID)
    {
        Resources resources = context.getResources();
        TypedArray a = resources.obtainTypedArray(resourceID);
        this.title = resources.getString(a.getResourceId(ID_TITLE, 0), "NULL");
        this.year = resources.getInteger(a.getResourceId(ID_YEAR, 0));

        // The month goes unchanged to Date, which counts months from 0 for January.
        this.month = resources.getInteger(a.getResourceId(ID_MONTH, 0));
        this.day = resources.getInteger(a.getResourceId(ID_DAY, 0));

        this.date = new Date(this.year, this.month, this.day);
        this.audio = resources.getString(a.getResourceId(ID_AUDIO, 0));
        a.recycle();
    }

    public void setTitles(int dayNumber, Lesson lesson)
    {
        this.dayNumber = dayNumber;
        this.lesson = lesson;
        // Copies the number at call time, so later changes to lesson.lessonNumber are not seen
        // here.
        this.lessonNumber = lesson.lessonNumber;
    }
}
