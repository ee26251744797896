package com.dranevan.SabbathSchoolAudio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DateTest {

    /** The calendar's own self-checks hold. */
    @Test
    public void selfChecksHold() {
        assertTrue(Date.test());
        assertTrue(Date.testSpecific());
    }

    /** A date maps to year, quarter, lesson and day, across year and quarter starts, and back. */
    @Test
    public void datesMapToLessonsAndBack() {
        assertIndex(2020, 1, 1, 1, new Date(2019, 11, 28));
        assertIndex(2020, 1, 13, 7, new Date(2020, 2, 27));
        assertIndex(2020, 2, 1, 1, new Date(2020, 2, 28));
        // 1 January 2022 is a Saturday, so that lesson year starts on 25 December 2021.
        assertIndex(2022, 1, 1, 7, new Date(2021, 11, 31));
        assertIndex(2000, 3, 14, 1, new Date(2000, 8, 23));

        Date back = Date.fromLessonIndex(new LessonIndex(2020, 1, 3, 2));
        assertEquals(2020, back.getYear());
        assertEquals(0, back.getMonth());
        assertEquals(12, back.getDay());
        // Quarter 3 of 2000 has 14 weeks, so quarter 4 starts on 30 September.
        back = Date.fromLessonIndex(new LessonIndex(2000, 4, 1, 1));
        assertEquals(8, back.getMonth());
        assertEquals(30, back.getDay());
    }

    /** A quarter's month span, and "unknown" outside 1-4. */
    @Test
    public void quarterSpan() {
        assertEquals("January-March 2020", Date.getQuarterSpan(RuntimeEnvironment.getApplication(), 2020, 1));
        assertEquals("October-December 2019", Date.getQuarterSpan(RuntimeEnvironment.getApplication(), 2019, 4));
        assertEquals("unknown", Date.getQuarterSpan(RuntimeEnvironment.getApplication(), 2019, 5));
    }

    private static void assertIndex(int year, int quarter, int lesson, int day, Date date) {
        LessonIndex index = date.getLessonIndex();
        assertEquals(year + "-" + quarter + "-" + lesson + "-" + day,
                index.getYear() + "-" + index.getQuarter() + "-" + index.getLesson() + "-" + index.getLessonDay());
    }
}
