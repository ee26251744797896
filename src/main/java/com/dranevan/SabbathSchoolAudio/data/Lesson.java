/*
 * Builds one lesson from a typed-array resource. Entry 0 names the title string, entry 1 is not
 * read, and each nonzero entry from 2 on becomes a LessonDay, so a day's list position matches its
 * lesson-day number, starting from 0. Quarter creates each Lesson and then calls setViewTitles to
 * give it its 1-based number and link every day back to it.
 */
package com.dranevan.SabbathSchoolAudio.data;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import java.util.ArrayList;

public class Lesson {
    public ArrayList<LessonDay> days = new ArrayList<>();
    public String title;
    public String dateRange;
    public Quarter quarter;
    public int lessonNumber;
    public Date startDate = null, endDate = null;

    private static final int ID_TITLE = 0;

    public Lesson(Context context, int identifier, Quarter quarter)
    {
        this.quarter = quarter;
        Resources resources = context.getResources();
        TypedArray a = resources.obtainTypedArray(identifier);
        this.title = resources.getString(a.getResourceId(ID_TITLE, 0), "NULL");
        dateRange = "";
        for(int i = 2; i < a.length(); ++i)
        {
            int resId = a.getResourceId(i, 0);
            if(resId != 0) {
                days.add(new LessonDay(context, resId));
            }
        }
        // startDate is day 1, not list position 0; the lesson needs at least two days, otherwise
        // get throws.
        startDate = days.get(1).date;
        endDate = days.get(days.size() - 1).date;
        a.recycle();
    }

    /**
     * With this constructor the day list stays empty and startDate and endDate stay null.
     */
    public Lesson(String title, String dateRange, int lessonNumber, Quarter quarter)
    {
        this.title = title;
        this.dateRange = dateRange;
        this.lessonNumber = lessonNumber;
        this.quarter = quarter;
    }

    public void setViewTitles(int lessonNumber)
    {
        // Set before the loop because setTitles copies lesson.lessonNumber.
        this.lessonNumber = lessonNumber;
        for(int i = 0; i < days.size(); ++i)
        {
            LessonDay day = days.get(i);
            day.setTitles(i, this);
        }

        for(int i = 1; i < days.size(); ++i) {
            LessonDay day = days.get(i);
            Date date = new Date(2013, day.month, day.day);
            LessonIndex index = date.getLessonIndex();
            if (index.getYear() == 2013 && index.getQuarter() == 4 && index.getLesson() == lessonNumber) {
                int lessonDay = index.getLessonDay();
            }
        }
    }
}
