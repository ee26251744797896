/*
 * Converts calendar dates to lesson positions and back. Each quarter starts on the last Saturday
 * strictly before January 1, April 1, July 1 or October 1, and runs in whole weeks from there. A
 * Date holds a 0-based month as Calendar does, a 1-based day and a cached 1-based day-of-year.
 * getLessonIndex finds the quarter by comparing that day-of-year with each quarter start, and
 * fromLessonIndex walks forward from a start with nextDays. A late-December date on or after next
 * year's first start belongs to quarter 1 of the next year. test and testSpecific check these
 * conversions against each other.
 */
package com.dranevan.SabbathSchoolAudio.data;

import android.content.Context;
import android.util.Log;

import com.dranevan.SabbathSchoolAudio.R;

import java.util.Calendar;

public class Date {
    /**
     * month runs from 0 for January to 11 for DECEMBER, matching Calendar's month constants, and
     * day is 1-based.
     */
    private int year, month, day;
    int date; // date is the index of this date in the year
    final static int FEBRUARY = 1;
    static final int APRIL = 3;
    static final int DECEMBER = 11;

    static final int months[] = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    /**
     * dates[m] is the number of days before month m in a common year, so the day-of-year is
     * dates[month] + day, plus one after February in a leap year.
     */
    static final int dates[] = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334, 365};

    public Date(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
        boolean leap = isLeapYear(year);
        // For example, March 1 2016 gives 59 + 1 + 1 = 61.
        date = dates[month] + ((leap && month > FEBRUARY ? 1 : 0));
        date += day;
    }

    public static boolean isLeapYear(int year){
        // Gregorian rule: a year divisible by 400 is a leap year, otherwise one divisible by 100
        // is not, otherwise divisibility by 4 decides; so 2000 is a leap year and 1900 is not.
        return (year % 400 == 0 ? true : year % 100 == 0 ? false : year % 4 == 0);
    }

    public static Date fromLessonIndex(LessonIndex index)
    {
        // Counts from the quarter's own start, as getLessonIndex does, so a 14-week quarter before
        // it shifts nothing; e.g. lesson 3, day 4 is 14 + 3 = 17 days after it.
        Date firstDay = quarterStart(index.getYear(), index.getQuarter());
        // A negative count, as day 0 of lesson 1 gives, returns the start unchanged because
        // nextDays only advances while n > 0.
        return firstDay.nextDays((index.getLesson() - 1) * 7 + index.getLessonDay() - 1);
    }

    public LessonIndex getLessonIndexOld()
    {
        Date start = quarterStart(year);

        // check if this date is in this next year
        if (month == DECEMBER)
        {
            Date nextStart = quarterStart(year + 1);
            // The same late-December rollover as in getLessonIndex.
            if (nextStart.year == year && day - nextStart.day >= 0) {
                int offset = (day - nextStart.day) + 1;
                return new LessonIndex(year + 1, 1, 1, offset);
            }
        }

        // Days since the start, which lies in the previous December; e.g. a December 28 start and
        // January 1 (date 1) give 1 + 31 - 28 = 4.
        int offset = date + months[DECEMBER] - start.day;

        int lessonDay = offset % 7;

        offset -= lessonDay;
        offset /= 7;

        // Quarters are taken as fixed 13-week blocks; a 53rd week (index 52) gives quarter index
        // 4, so it is folded into the last quarter as 0-based lesson 13, reported as lesson 14.
        int lesson = offset % 13;
        int quarter = offset / 13;
        if (quarter == 4)
        {
            quarter = 3;
            lesson = 13;
        }

        return new LessonIndex(year, quarter + 1, lesson + 1, lessonDay + 1);
    }

    public LessonIndex getLessonIndex()
    {
        // First check this date is within the current year:
        if (month == DECEMBER) {
            Date nextStart = quarterStart(year + 1);
            // nextStart always lies in December of year, because quarterStart moves quarter 1 back
            // a year. The check catches days from that Saturday to December 31; e.g. a December 28
            // start and December 30 give lesson 1, day 3.
            if (nextStart.year == year && day - nextStart.day >= 0) {
                int offset = (day - nextStart.day) + 1;
                return new LessonIndex(year + 1, 1, 1, offset);
            }
        }

        // Find what quarter of the year this date is in
        int quarter;
        // Quarter 1 is the default and is never compared, since its start falls in the previous
        // December. The loop advances while the next quarter's start has begun; e.g. March 28 2017
        // (date 87) against quarter 2's start of March 25 (date 84) gives quarter 2.
        for (quarter = 1; (quarter < Constants.QUARTER_COUNT && quarterStart(year, quarter + 1).date <= date); ++quarter);

        Date start = quarterStart(year, quarter);

        int offset;
        if (quarter == 1) {
            // Quarter 1 starts in the previous December, so its offset adds the December days
            // after the start to date.
            offset = date + months[DECEMBER] - start.day;
        } else {
            // In the example above, 87 - 84 = 3, which gives lesson 1, day 4.
            offset = date - start.date;
        }

        int lessonDay = offset % 7;

        offset -= lessonDay;
        offset /= 7;

        // The lesson number is not capped, so a 14-week quarter yields a lesson 14.
        return new LessonIndex(year, quarter, offset + 1, lessonDay + 1);
    }

    /**
     * Returns the Saturday in December 25-31 of the previous year that falls strictly before
     * January 1.
     */
    private static Date quarterStart(int year)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        if (dayOfWeek == Calendar.SATURDAY)
            return new Date(year - 1, DECEMBER, 25);
        // (dayOfWeek - 1 + 7) % 7 is the number of days after Sunday (Sunday is 1, Saturday is 7);
        // e.g. a Monday January 1 gives December 30, the Saturday two days earlier.
        return new Date(year - 1, DECEMBER, 31 - ((dayOfWeek - 1 + 7) % 7));
    }

    private static Date quarterStart(int year, int quarter)
    {
        // to be used for computing the start of the quarter when the year is known
        int quarter_month[] = new int[] {DECEMBER, Calendar.MARCH, Calendar.JUNE, Calendar.SEPTEMBER};
        int quarter_day[] = new int[] {31, 31, 30, 30};
        int day_month[] = new int[] {Calendar.JANUARY, Calendar.APRIL, Calendar.JULY, Calendar.OCTOBER};
        // quarter must be 1 to 4; any other value indexes outside the three arrays.
        int index = quarter - 1;

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, day_month[index]);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        // if quarter 1, little adjustment is required
        if (quarter == 1) {
            // The weekday was already read from January 1 of year, so only the returned December
            // date moves to year - 1.
            --year;
        }

        if (dayOfWeek == Calendar.SATURDAY)
            return new Date(year, quarter_month[index], quarter_day[index] - 6);
        // As in the one-argument form, this is the last Saturday strictly before the 1st, counted
        // back from the end of the preceding month; e.g. April 1 2017, a Saturday, gives March 31
        // - 6 = March 25.
        return new Date(year, quarter_month[index], quarter_day[index] - ((dayOfWeek - 1 + 7) % 7));
    }

    private int monthLength()
    {
        if (month != FEBRUARY)
            return months[month];
        return (isLeapYear(year) ? 29 : 28);
    }

    // get a date the next number of days ahead
    private Date nextDays(int n)
    {
        // Works on a copy so this date is left unchanged, and keeps day and date advancing
        // together.
        Date ret = new Date(year, month, day);
        while(n > 0)
        {
            int leftInMonth = ret.monthLength() - ret.day;
            // Jumps to the month's last day, then nextDay rolls into the next month with a freshly
            // computed date. E.g. January 30 plus 5: 1 day to January 31, nextDay to February 1
            // with 3 left, then February 4.
            if (leftInMonth < n) {
                n -= leftInMonth;
                ret.day = ret.monthLength();
                ret.date += leftInMonth;
                if (n > 0) {
                    ret = ret.nextDay();
                    --n;
                }
            } else {
                ret.day += n;
                ret.date += n;
                n = 0;
            }
        }
        return ret;
    }

    private Date nextDay()
    {
        int mlen = months[month] + (isLeapYear(year) && month == FEBRUARY ? 1 : 0);
        if (day < mlen)
            return new Date(year, month, day + 1);
        else if (month < DECEMBER)
            return new Date(year, month + 1, 1);
        // December 31 rolls over to January 1 of the next year.
        return new Date(year + 1, Calendar.JANUARY, 1);
    }

    public static boolean testSpecific()
    {
        // Each row is year, quarter, lesson, lesson day, day of month, and a 1-based month that is
        // converted below to the 0-based month.
        int expectedsets[][] = {
                { 1996, 2, 1, 1, 30, 3 },
                { 2000, 4, 1, 1, 30, 9 },
                { 2000, 3, 14, 1, 23, 9 }
        };

        for(int expectedset[] : expectedsets)
        {
            int year = expectedset[0];
            int month = expectedset[5] - 1;
            int day = expectedset[4];

            LessonIndex expected = new LessonIndex(expectedset[0], expectedset[1], expectedset[2], expectedset[3]);

            Date find = new Date(year, month, day);
            LessonIndex found = find.getLessonIndex();

            if (!found.equals(expected)) {
                find.log("dranevan", "ERROR");
                expected.log("dranevan", "expected");
                found.log("dranevan", "found");
                return false;
            }
        }

        int count = lessonCount(1996, 1), count1, count2, count3;
        count1 = lessonCount(1996, 2);
        count2 = lessonCount(1996, 3);
        count3 = lessonCount(1996, 4);
        Date march28 = new Date(2017, 2, 28);
        LessonIndex index = march28.getLessonIndex();


        return count == 13 && count1 == 13 && count2 == 13 && count3 == 13 && index.getQuarter() == 2;
    }

    public static boolean test()
    {
        Log.i("dranevan", "------------------------------------------------");
        Log.i("dranevan", "-------------------- DATE TEST -----------------");
        Date day = Date.quarterStart(1996);
        day.log("dranevan", "starting index");

        // Over 40 years from 1996, the running date, advanced one day at a time, must equal each
        // year's recomputed first start, so the quarters must tile the calendar with no gap or
        // overlap.
        for(int iterYear = 0; iterYear < 40; ++iterYear) {
            int year = 1996 + iterYear;
            LessonIndex li;
            Date day2 = Date.quarterStart(year);
            day2.log("dranevan", String.format("start %d", year));
            // walk every day of every lesson and compare against the running date
            for (int quarter = 0; quarter < Constants.QUARTER_COUNT; ++quarter) {
                int lessons = lessonCount(year, quarter + 1);
                for (int lessonnum = 0; lessonnum < lessons; ++lessonnum) {
                    for (int dotw = 0; dotw < 7; ++dotw) {
                        li = day2.getLessonIndex();
                        LessonIndex expected = new LessonIndex(year, quarter + 1, lessonnum + 1, dotw + 1);
                        if (!li.equals(expected)) {
                            day2.log("dranevan", "ERROR");
                            expected.log("dranevan", "expected");
                            li.log("dranevan", "found");
                            return false;
                        }
                        if (!day2.equals(day)) {
                            li.log("dranevan", "index error");
                            day.log("dranevan", "expected");
                            day2.log("dranevan", "found");
                            return false;
                        }
                        day = day.nextDay();
                        day2 = day2.nextDay();
                    }
                }
            }
        }

        Log.i("dranevan", "-------------------- TEST PASS -----------------");
        Log.i("dranevan", "------------------------------------------------");
        return true;
    }

    /**
     * Counts whole weeks from a quarter's start to the next quarter's start; quarter 4 ends at
     * next year's quarter 1 start, which lies in December of year.
     */
    private static int lessonCount(int year, int quarter) {
        Date start = Date.quarterStart(year, quarter);

        Date end;
        if (quarter == Constants.QUARTER_COUNT)
        {
            end = Date.quarterStart(year + 1, 1);
        } else {
            end = Date.quarterStart(year, quarter + 1);
        }

        // Quarter 1 starts in the previous year, so the days left in that year are added to
        // end.date. For 1996, a December 30 1995 start (date 364) and a March 30 1996 end (date
        // 90) give 365 - 364 + 90 = 91 days, or 13 weeks.
        int range = (start.year != year ?
                Date.yearLength(year - 1) - start.date + end.date :
                end.date - start.date);
        return range / 7;
    }

    public static int yearLength(int year)
    {
        return 365 + (isLeapYear(year) ? 1 : 0);
    }

    /**
     * Matches on year and day-of-year only. It overloads rather than overrides Object.equals, so
     * it is used only when called with a Date argument.
     */
    public boolean equals(Date other)
    {
        return (other.year == year && other.date == date);
    }

    private void log(String key, String title)
    {
        return;
    }

    /**
     * Joins the first and third month names of the quarter with the year, read from month_names,
     * which needs at least twelve entries; any quarter outside 1-4 gives "unknown".
     */
    public static String getQuarterSpan(Context context, int year, int quarter) {
        String[] monthNames = context.getResources().getStringArray(R.array.month_names);
        String quarterMonth = null;
        switch (quarter) {
            case 1:
                quarterMonth = String.format("%s-%s %d", monthNames[0], monthNames[2], year);
                break;
            case 2:
                quarterMonth = String.format("%s-%s %d", monthNames[3], monthNames[5], year);
                break;
            case 3:
                quarterMonth = String.format("%s-%s %d", monthNames[6], monthNames[8], year);
                break;
            case 4:
                quarterMonth = String.format("%s-%s %d", monthNames[9], monthNames[11], year);
                break;
            default:
                quarterMonth = "unknown";
        }
        return quarterMonth;
    }

    public int getYear() { return this.year; }

    public int getMonth() {
        return this.month;
    }

    public int getDay() {
        return this.day;
    }
}
