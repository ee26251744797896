package com.dranevan.SabbathSchoolAudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ServiceConnection;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dranevan.SabbathSchoolAudio.data.LessonIndex;
import com.dranevan.SabbathSchoolAudio.ui.DownloadStatusView;
import com.dranevan.SabbathSchoolAudio.ui.LessonAndCommentaryListItemView;
import com.dranevan.SabbathSchoolAudio.ui.PinProgressButton;
import com.dranevan.downloader.DownloadService;
import com.dranevan.downloader.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private static final String DAY = "en-2020-1-01-1", INTRO = "en-2020-1-00-0";
    private AudioServer server;
    private Host host;
    private ActivityWeeks activity;
    private ExpandableListView list;

    @Before
    public void start() throws Exception {
        server = new AudioServer(path -> path.startsWith("/lessons/"));
        host = new Host();
        activity = Robolectric.buildActivity(ActivityWeeks.class).setup().get();
        showLessons();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** A pin downloads into public or private storage with progress, playing uses the file, a second tap deletes mp3 and .dat. */
    @Test
    public void pinDownloadsPlaysLocallyAndDeletes() {
        File dayMp3 = new File(Path.getPublicDirectory(false), DAY + ".mp3"), dayDat = new File(Path.getPublicDirectory(true), DAY + ".mp3.dat");
        File introMp3 = new File(host.app.getFilesDir(), "mp3/" + INTRO + ".mp3"), introDat = new File(host.app.getFilesDir(), "data/" + INTRO + ".mp3.dat");
        pin(1, 1).performClick();
        assertTrue(button(1, 1).isChecked());
        assertTrue(host.runUntil(() -> host.downloads.getProgress() == 50));
        pin(0, 0).performClick();
        assertPin(1, 1, true, 50);
        assertPin(0, 0, true, 0);
        server.release.countDown();
        host.runUntil(() -> button(1, 1).getProgress() == 100 && button(0, 0).getProgress() == 100);
        assertPin(1, 1, true, 100);
        assertPin(0, 0, true, 100);
        assertEquals(Arrays.asList(4096L, 4096L), Arrays.asList(dayMp3.length(), introMp3.length()));
        assertTrue(dayDat.exists() && introDat.exists());

        LessonAndCommentaryListItemView day = row(1, 1);
        list.performItemClick(day, list.getPositionForView(day), 0);
        assertEquals(dayMp3.getPath(), playedPath());
        row(0, 0).performClick();
        assertEquals(introMp3.getPath(), playedPath());

        pin(1, 1).performClick();
        pin(0, 0).performClick();
        assertPin(1, 1, false, 0);
        assertPin(0, 0, false, 0);
        for (File f : new File[] {dayMp3, dayDat, introMp3, introDat}) {
            assertFalse(f.getPath(), f.exists());
        }
        // Without a download service the pin does nothing.
        ((AudioFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).setDownloadService(null);
        pin(0, 0).performClick();
        assertFalse(host.downloads.isQueued(INTRO));
    }

    /** A row view bound while its item downloads, and bound again once the download has ended, shows it downloaded and deletes on a tap. */
    @Test
    public void reboundRowShowsEndedDownload() {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        pin(1, 1).performClick();
        assertTrue(host.runUntil(() -> host.downloads.getProgress() == 50));
        View view = adapter.getChildView(0, 1, false, null, list);
        server.release.countDown();
        assertTrue(host.runUntil(() -> host.downloads.isDownloaded(DAY)));
        assertTrue(view == adapter.getChildView(0, 1, false, view, list));
        PinProgressButton button = view.findViewById(R.id.download_status);
        assertEquals("true/100", button.isChecked() + "/" + button.getProgress());
        view.findViewById(R.id.download_status_container).performClick();
        assertFalse(new File(Path.getPublicDirectory(false), DAY + ".mp3").exists());
        assertFalse(new File(Path.getPublicDirectory(true), DAY + ".mp3.dat").exists());
    }

    /** A download service that binds after the quarter has loaded brings out the hidden pin, which then downloads. */
    @Test
    public void serviceBoundLateShowsPins() {
        host.shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(host.app, DownloadService.class), null, null);
        activity = Robolectric.buildActivity(ActivityWeeks.class).setup().get();
        showLessons();
        assertEquals(View.INVISIBLE, pin(0, 0).getVisibility());
        for (ServiceConnection connection : host.shadowApp.getBoundServiceConnections()) {
            if (connection.getClass().getEnclosingClass() == ActivityWeeks.class) {
                connection.onServiceConnected(null, host.downloads.onBind(null));
            }
        }
        assertEquals(View.VISIBLE, pin(0, 0).getVisibility());
        pin(0, 0).performClick();
        assertTrue(host.downloads.isQueued(INTRO));
    }

    /** My downloads says there are none, then lists each downloaded entry by its title. */
    @Test
    public void myDownloadsListsTitlesOrNone() {
        shadowOf(activity).clickMenuItem(R.id.menu_downloads);
        assertEquals(Arrays.asList(activity.getString(R.string.downloads_empty)), downloadTitles());
        shadowOf(activity).clickMenuItem(R.id.menu_lessons);
        showLessons();
        server.release.countDown();
        pin(1, 1).performClick();
        pin(0, 0).performClick();
        assertTrue(host.runUntil(() -> host.downloads.isDownloaded(DAY) && host.downloads.isDownloaded(INTRO)));
        shadowOf(activity).clickMenuItem(R.id.menu_downloads);
        List<String> titles = downloadTitles();
        titles.sort(null);
        assertEquals(Arrays.asList("Lesson 1 - Sabbath", "Week 1 Study"), titles);
    }

    /** DownloadStatusView shows exactly one icon per state. */
    @Test
    public void statusViewShowsOneIconPerState() {
        DownloadStatusView view = new DownloadStatusView(activity);
        Runnable[] states = {view::setNotDownloaded, view::setLoading, () -> view.setDownloading(40), view::setDownloaded, view::disable};
        int[] icons = {R.id.icon_pin, R.id.icon_loading, R.id.icon_downloading, R.id.icon_discard};
        for (int s = 0; s < states.length; s++) {
            states[s].run();
            for (int i = 0; i < icons.length; i++) {
                assertEquals(s + "/" + i, s == i, view.findViewById(icons[i]).getVisibility() == View.VISIBLE);
            }
            assertEquals(s == 0, view.canStartDownload());
            assertEquals(s == 3, view.isDownloaded());
        }
    }

    private void showLessons() {
        host.runUntil(() -> (list = activity.findViewById(R.id.listview_weeks)) != null && list.getCount() > 0);
        list.expandGroup(0);
        host.run();
    }

    private LessonAndCommentaryListItemView row(int lesson, int day) {
        host.run();
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            LessonIndex index = v instanceof LessonAndCommentaryListItemView ? ((LessonAndCommentaryListItemView) v).getLessonIndex() : null;
            if (index != null && index.getLesson() == lesson && index.getLessonDay() == day) {
                return (LessonAndCommentaryListItemView) v;
            }
        }
        throw new AssertionError("no row for lesson " + lesson + " day " + day);
    }

    private View pin(int lesson, int day) {
        return row(lesson, day).findViewById(R.id.download_status_container);
    }

    private PinProgressButton button(int lesson, int day) {
        return row(lesson, day).findViewById(R.id.download_status);
    }

    private void assertPin(int lesson, int day, boolean checked, int progress) {
        PinProgressButton pin = button(lesson, day);
        assertEquals(lesson + "/" + day, checked + "/" + progress, pin.isChecked() + "/" + pin.getProgress());
    }

    private String playedPath() {
        for (Intent intent; (intent = host.shadowApp.getNextStartedService()) != null; ) {
            if (intent.getAction() != null && intent.getAction().startsWith("ssa.mp3_play")) {
                return intent.getStringExtra("ssa.mp3_path_extra");
            }
        }
        throw new AssertionError("nothing played");
    }

    private List<String> downloadTitles() {
        host.run();
        ListView downloads = activity.findViewById(R.id.listview_downloads);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < downloads.getChildCount(); i++) {
            titles.add(((TextView) downloads.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        assertEquals(downloads.getCount(), titles.size());
        return titles;
    }
}
