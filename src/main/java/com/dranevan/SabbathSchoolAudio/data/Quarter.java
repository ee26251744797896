/*
 * Loads one quarter's flags and lessons from a typed-array resource. Each Lesson is created with a
 * back reference to this quarter, and the lessons are then numbered 1, 2, ... in list order
 * through setViewTitles. getLessonDay resolves a LessonIndex against that list.
 */
package com.dranevan.SabbathSchoolAudio.data;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import java.util.ArrayList;

public class Quarter
{
    public ArrayList<Lesson> lessons;
    public int year;
    public int quarterNumber;
    public boolean hasLessons;
    public boolean hasCommentary;
    public boolean hasSummary;
    public boolean hasIntroduction;

    public Quarter(Context context, int identifier)
    {
        lessons = new ArrayList<Lesson>();
        Resources resources = context.getResources();
        // Layout: 0 year, 1 quarter number (both default to the current quarter), 2-5 boolean
        // resource ids for the flags with 0 meaning false, 6 onward lessons.
        TypedArray a = context.getResources().obtainTypedArray(identifier);
        this.year = a.getInteger(0, Constants.CURRENT_YEAR);
        this.quarterNumber = a.getInteger(1, Constants.CURRENT_QUARTER);
        int resId = a.getResourceId(2, 0);
        // A zero id for a missing entry reads as false rather than failing.
        this.hasLessons = (resId == 0 ? false : resources.getBoolean(resId));

        resId = a.getResourceId(3, 0);
        this.hasCommentary = (resId == 0 ? false : resources.getBoolean(resId));

        resId = a.getResourceId(4, 0);
        this.hasSummary = (resId == 0 ? false : resources.getBoolean(resId));

        resId = a.getResourceId(5, 0);
        this.hasIntroduction = (resId == 0 ? false : resources.getBoolean(resId));

        for(int i = 6; i < a.length(); ++i)
        {
            int lessonId = a.getResourceId(i, 0);
            if (lessonId != 0) {
                lessons.add(new Lesson(context, lessonId, this));
            }
        }
        // Numbering runs only after every lesson is built. Entries with a zero id are skipped, so
        // numbers follow list position, not array position.
        for(int lessonNum = 0; lessonNum < lessons.size(); ++lessonNum) {
            lessons.get(lessonNum).setViewTitles(lessonNum + 1);
        }
        a.recycle();
    }

    public LessonDay getLessonDay(LessonIndex lessonIndex) {
        // Lesson is 1-based, but lessonDay is used directly as the list position, so day 0 is each
        // lesson's first entry; out-of-range values throw IndexOutOfBoundsException.
        return lessons.get(lessonIndex.getLesson() - 1).days.get(lessonIndex.getLessonDay());
    }
}
