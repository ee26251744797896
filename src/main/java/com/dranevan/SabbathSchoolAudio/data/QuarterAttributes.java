/*
 * Static lookups over parallel array resources. Position i of quarter_indices holds a [year,
 * quarter] int array, position i of quarters holds that quarter's resource id, and the has* arrays
 * hold a boolean resource per position. getQuarterId maps a year and quarter, or a Date, to a
 * position and then to its quarters entry.
 */
package com.dranevan.SabbathSchoolAudio.data;

import android.content.res.Resources;
import android.content.res.TypedArray;

import com.dranevan.SabbathSchoolAudio.R;

public class QuarterAttributes {
    /**
     * Every path recycles the typed array before returning; an index outside the array, or an
     * entry with no resource id, yields false.
     */
    private static boolean getBoolean(Resources resources, int typedArrayResourceId, int resourceIndex) {
        TypedArray array = resources.obtainTypedArray(typedArrayResourceId);
        if (resourceIndex < 0 || array.length() <= resourceIndex) {
            array.recycle();
            return false;
        }
        int resId = array.getResourceId(resourceIndex, 0);
        if (resId == 0) {
            array.recycle();
            return false;
        }
        array.recycle();
        return resources.getBoolean(resId);
    }

    public static int getQuarterId(Resources resources, int year, int quarter) {
        TypedArray array = resources.obtainTypedArray(R.array.quarter_indices);
        // The first matching position wins. Entries with a zero id are skipped, and each inner
        // array needs at least two ints.
        for (int i = 0; i < array.length(); i++) {
            int identifier = array.getResourceId(i, 0);
            if (identifier != 0) {
                int[] indices = resources.getIntArray(identifier);
                if (indices[0] == year && indices[1] == quarter) {
                    array.recycle();
                    return getQuarterId(resources, i);
                }
            }
        }
        array.recycle();
        // Returns 0 when no position matches.
        return 0;
    }

    public static int getQuarterId(Resources resources, Date date) {
        // Goes through getLessonIndex, so a date on or after the late-December start of next
        // year's quarter 1 maps to that quarter.
        LessonIndex lessonIndex = date.getLessonIndex();
        return getQuarterId(resources, lessonIndex.getYear(), lessonIndex.getQuarter());
    }

    public static int getQuarterId(Resources resources, int index) {
        TypedArray array = resources.obtainTypedArray(R.array.quarters);
        // An out-of-range index falls back to position 0, so the caller gets the first quarter's
        // id rather than 0.
        if (index < 0 || index >= array.length()) {
            index = 0;
        }
        int ret = array.getResourceId(index, 0);
        array.recycle();
        return ret;
    }

    public static boolean hasIntroduction(Resources resources, int index) {
        return getBoolean(resources, R.array.hasIntroduction, index);
    }

    public static boolean hasLessons(Resources resources, int index) {
        return getBoolean(resources, R.array.hasLessons, index);
    }

    public static boolean hasCommentary(Resources resources, int index) {
        return getBoolean(resources, R.array.hasCommentary, index);
    }

    public static boolean hasSummary(Resources resources, int index) {
        return getBoolean(resources, R.array.hasSummary, index);
    }
}
