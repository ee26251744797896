/*
 * Checks the 2020 first-quarter data loaded from resources: the Quarter built from its array,
 * QuarterAttributes lookups by year, date and index, the QuarterLoader, row and notification
 * texts, and the adapter's row types. Each lesson's days list holds the commentary at index 0 and
 * then seven days, so index 2 is day number 2. Months in Date are zero-based.
 */
package com.dranevan.SabbathSchoolAudio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import com.dranevan.SabbathSchoolAudio.R;
import com.dranevan.SabbathSchoolAudio.billing.BillingServiceResolver;
import com.dranevan.SabbathSchoolAudio.billing.PurchaseManager;
import com.dranevan.SabbathSchoolAudio.ui.LessonTextCreator;
import com.dranevan.SabbathSchoolAudio.ui.lessons.LessonsAndCommentaryAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuarterDataTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The quarter's resources load into 13 lessons of a commentary and seven dated days. */
    @Test
    public void quarterLoadsFromResources() {
        Quarter quarter = new Quarter(context, R.array.quarter_2020_1);
        assertEquals(2020, quarter.year);
        assertEquals(1, quarter.quarterNumber);
        assertTrue(quarter.hasLessons && quarter.hasCommentary && quarter.hasSummary && quarter.hasIntroduction);
        assertEquals(13, quarter.lessons.size());
        Lesson last = quarter.lessons.get(12);
        assertEquals(13, last.lessonNumber);
        // Eight entries, the commentary and seven days; the last lesson runs from the 21st to the
        // 27th.
        assertEquals(8, last.days.size());
        assertEquals(21, last.startDate.getDay());
        assertEquals(27, last.endDate.getDay());
        // Lesson 3 day 2 is the Sunday dated 12 January 2020, and that date maps back to lesson 3.
        LessonDay sunday = quarter.getLessonDay(new LessonIndex(2020, 1, 3, 2));
        assertEquals(2, sunday.dayNumber);
        assertEquals(new Date(2020, 0, 12).getLessonIndex().getLesson(), sunday.date.getLessonIndex().getLesson());
        assertEquals(12, sunday.date.getDay());
    }

    /** Quarters are found by year and quarter or by index; unknown ones give 0 and out-of-range flags false. */
    @Test
    public void quarterAttributesLookups() {
        Resources resources = context.getResources();
        assertEquals(R.array.quarter_2020_1, QuarterAttributes.getQuarterId(resources, 2020, 1));
        // Month 1 is February, so 2 February 2020 falls in quarter 1; 2019 quarter 4 has no array
        // and gives 0.
        assertEquals(R.array.quarter_2020_1, QuarterAttributes.getQuarterId(resources, new Date(2020, 1, 2)));
        assertEquals(0, QuarterAttributes.getQuarterId(resources, 2019, 4));
        assertEquals(R.array.quarter_2020_1, QuarterAttributes.getQuarterId(resources, 7));
        // The flag lookups take a quarter index; -1 is out of range and gives false rather than
        // throwing.
        assertTrue(QuarterAttributes.hasSummary(resources, 0));
        assertFalse(QuarterAttributes.hasIntroduction(resources, 1));
        assertFalse(QuarterAttributes.hasLessons(resources, -1));

        // A loader made for an unknown quarter (id 0) goes back to the indexed one when asked for index 0.
        QuarterLoader loader = new QuarterLoader(context, 0);
        // Only the lesson count is checked, not which quarter index 0 loaded.
        loader.setCurrentQuarterIndex(0);
        assertEquals(13, loader.loadInBackground().lessons.size());
    }

    /** Row and notification texts: date ranges across months, the commentary day, the ids. */
    @Test
    public void texts() {
        Quarter quarter = new Quarter(context, R.array.quarter_2020_1);
        LessonTextCreator creator = new LessonTextCreator(context);
        // The first lesson spans two months, so both month names appear; the second stays in
        // January and names it once.
        assertEquals("Lesson 1: December 28-January 3", creator.getViewSubtitle(quarter.lessons.get(0)).toString());
        assertEquals("Lesson 2: January 4-10", creator.getViewSubtitle(quarter.lessons.get(1)).toString());
        LessonDay commentary = quarter.lessons.get(2).days.get(0);
        assertEquals("Commentary", creator.getViewTitle(commentary).toString());
        assertEquals("Lesson 3 - Commentary", creator.getNotificationTitle(commentary).toString());
        assertEquals("Sunday - January 12", creator.getViewSubtitle(quarter.lessons.get(2).days.get(2)).toString());
        assertEquals("Lesson 3 - Sunday", creator.getNotificationTitle(quarter.lessons.get(2).days.get(2)).toString());
        // The instance id pads the lesson to two digits and the static form does not; the leading
        // part comes from the context.
        assertEquals("en-2020-1-03-2", new LessonIndex(2020, 1, 3, 2).getId(context));
        assertEquals("en-2020-1-3-2", LessonIndex.getId(context, 2020, 1, 3, 2));
        // Lesson 3 sorts before lesson 10, so lessons compare as numbers, not as text where 10
        // would come first.
        assertTrue(new LessonIndex(2020, 1, 3, 2).compareTo(new LessonIndex(2020, 1, 10, 1)) < 0);
    }

    /** Lesson rows: the commentary row is gated by purchase, day rows by the download state. */
    @Test
    public void lessonRowTypes() {
        Quarter quarter = new Quarter(context, R.array.quarter_2020_1);
        PurchaseManager manager = PurchaseManager.newInstance(context, new BillingServiceResolver(), null);
        LessonsAndCommentaryAdapter adapter = new LessonsAndCommentaryAdapter(context, quarter, manager);
        // With nothing owned, lesson 1's commentary row is NOT_PURCHASED and its day rows
        // NO_DOWNLOAD, and there is no current week (-1).
        assertEquals(8, adapter.getChildrenCount(0));
        assertEquals(LessonsAndCommentaryAdapter.NOT_PURCHASED, adapter.getChildType(0, 0));
        assertEquals(LessonsAndCommentaryAdapter.NO_DOWNLOAD, adapter.getChildType(0, 1));
        assertEquals(-1, adapter.getCurrentWeek());

        // commit writes synchronously, so the manager created next reads lesson 2 as owned; lesson
        // 1 stays unpurchased while lesson 2's commentary row moves to the download state.
        context.getSharedPreferences("purchases", Context.MODE_PRIVATE).edit().putString("itemsOwned", "lesson_20_q1_02").commit();
        adapter = new LessonsAndCommentaryAdapter(context, quarter,
                PurchaseManager.newInstance(context, new BillingServiceResolver(), null));
        assertEquals(LessonsAndCommentaryAdapter.NOT_PURCHASED, adapter.getChildType(0, 0));
        assertEquals(LessonsAndCommentaryAdapter.NO_DOWNLOAD, adapter.getChildType(1, 0));

        // The adapter reads hasCommentary on each call, so dropping it without rebuilding leaves
        // seven rows, and child 0 becomes day 1.
        quarter.hasCommentary = false;
        assertEquals(7, adapter.getChildrenCount(0));
        assertEquals(1, adapter.getChild(0, 0).dayNumber);
        assertEquals(LessonsAndCommentaryAdapter.NO_DOWNLOAD, adapter.getChildType(0, 0));
    }
}
