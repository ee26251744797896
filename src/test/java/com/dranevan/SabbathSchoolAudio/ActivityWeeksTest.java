package com.dranevan.SabbathSchoolAudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dranevan.SabbathSchoolAudio.data.LessonIndex;
import com.dranevan.SabbathSchoolAudio.player.AudioController;
import com.dranevan.SabbathSchoolAudio.player.AudioService;
import com.dranevan.SabbathSchoolAudio.ui.LanguageManager;
import com.dranevan.SabbathSchoolAudio.ui.PlayerView;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityWeeksTest {
    private static final String URL = "http://localhost:18080/";
    private final Host host = new Host();
    private ActivityController<ActivityWeeks> controller;
    private ActivityWeeks activity;

    @After
    public void tearDown() {
        host.app.startService(new Intent(host.app, AudioService.class).setAction(AudioService.MP3_STOP_INTENT));
        host.run();
        LanguageManager.setLanguageLocale(host.app, "en");
    }

    /** The start shows 2020 Q1 with the introduction, 13 weeks and the summary, no week open. */
    @Test
    public void startListsTheQuarter() {
        ExpandableListView list = start();
        List<String> rows = rows(list);
        assertEquals(15, rows.size());
        assertEquals("Introduction|Week 1 Study", rows.get(0));
        assertEquals("Week 1 Study|Lesson 1: December 28-January 3", rows.get(1));
        assertEquals("Week 10 Study|Lesson 10: February 29-March 6", rows.get(10));
        assertEquals("Week 13 Study|Lesson 13: March 21-27", rows.get(13));
        assertEquals("Summary|Week 1 Study", rows.get(14));
        for (int i = 0; i < 13; i++) {
            assertFalse(list.isGroupExpanded(i));
        }
        controller.pause().stop().restart().start().resume();
        host.run();
        assertEquals(15, list.getCount());
    }

    /** A day row plays its lesson URL; notification and mini player show it playing. */
    @Test
    public void tapDayPlaysLesson() {
        playSunday(start());
        assertEquals(DataSource.toDataSource(URL + "lessons/2020-1-01-sunday.mp3"), host.played);
        Notification n = notification(10);
        assertEquals("Lesson 1 - Sunday", title(n));
        assertEquals("Sunday Reading", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Pause", n.actions[0].title);
        assertPlayer("Lesson 1 - Sunday", "Sunday Reading", R.id.button_play);
    }

    /** Pause, resume, seek and stop from the mini player and the notification reach player and broadcast. */
    @Test
    public void controlPlayback() throws Exception {
        List<Integer> states = new ArrayList<>();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getIntExtra(AudioService.MP3_STATUS_EXTRA, -1));
            }
        }, new IntentFilter(AudioService.MP3_STATUS_INTENT));
        ExpandableListView list = start();
        playSunday(list);
        click(R.id.button_play);
        assertPlayer("Lesson 1 - Sunday", "Sunday Reading", R.id.button_pause);
        assertEquals("Play", notification(10).actions[0].title);
        send(notification(10).actions[0].actionIntent);
        assertPlayer("Lesson 1 - Sunday", "Sunday Reading", R.id.button_play);
        send(notification(10).actions[0].actionIntent);
        assertPlayer("Lesson 1 - Sunday", "Sunday Reading", R.id.button_pause);
        SeekBar seek = activity.findViewById(R.id.player_seek);
        seek.setProgress(30000);
        ((PlayerView) activity.findViewById(R.id.player)).onStopTrackingTouch(seek);
        host.run();
        assertEquals(30000, ((AudioController) host.audio.onBind(null)).getCurrentPosition());
        click(R.id.button_pause);
        assertPlayer("Lesson 1 - Sunday", "Sunday Reading", R.id.button_play);
        click(R.id.button_close);
        assertEquals(View.GONE, activity.findViewById(R.id.player).getVisibility());
        assertNull(notification(10));
        playSunday(list);
        send(notification(10).actions[1].actionIntent);
        assertEquals(View.GONE, activity.findViewById(R.id.player).getVisibility());
        assertNull(notification(10));
        assertEquals(Arrays.asList(0, 1, 2, 1, 2, 1, 3, 0, 1, 3), states);
    }

    /** Introduction and summary rows play the commentary audio; Commentaries lists the quarter. */
    @Test
    public void introductionSummaryAndCommentaries() {
        host.billing.markOwned("lesson_20_q1_07");
        ExpandableListView list = start();
        list.getChildAt(0).performClick();
        host.run();
        assertEquals(DataSource.toDataSource(URL + "commentary/2020-1-00.mp3"), host.played);
        assertPlayer("Week 1 Study", "Introduction", R.id.button_play);
        tap(list, ExpandableListView.getPackedPositionForGroup(0));
        tap(list, ExpandableListView.getPackedPositionForChild(0, 0));
        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals(LaunchPlayLessonActivity.class.getName(), launched.getComponent().getClassName());
        assertEquals(1, launched.getIntExtra("lesson", -1));

        shadowOf(activity).clickMenuItem(R.id.menu_commentaries);
        ListView commentaries = (ListView) ((ViewGroup) activity.findViewById(R.id.fragment_container)).getChildAt(0);
        assertTrue(host.runUntil(() -> commentaries.getCount() == 15));
        List<String> rows = rows(commentaries);
        assertEquals("Introduction|Week 1 Study", rows.get(0));
        assertEquals("Week 13 Study|Lesson 13: March 21-27", rows.get(13));
        assertEquals("Summary|Week 1 Study", rows.get(14));
        commentaries.getChildAt(14).performClick();
        host.run();
        assertEquals(DataSource.toDataSource(URL + "commentary/2020-1-15.mp3"), host.played);
        assertPlayer("Week 1 Study", "Summary", R.id.button_play);
        layout();
        assertNull(commentaries.getChildAt(7).findViewById(R.id.purchase_hint));
        assertNotNull(commentaries.getChildAt(4).findViewById(R.id.purchase_hint));
        commentaries.performItemClick(commentaries.getChildAt(7), 7, 7);
        host.run();
        assertEquals(DataSource.toDataSource(URL + "commentary/2020-1-07.mp3"), host.played);
        commentaries.performItemClick(commentaries.getChildAt(4), 4, 4);
        assertEquals(4, shadowOf(activity).getNextStartedActivity().getIntExtra("lesson", -1));
    }

    /** The player notification opens the week that plays. */
    @Test
    public void notificationOpensPlayingWeek() {
        ExpandableListView list = start();
        host.app.startService(new Intent(host.app, AudioService.class).setAction(AudioService.MP3_PLAY_LESSON_INTENT)
                .putExtra("year", 2020).putExtra("quarter", 1).putExtra("lesson", 3).putExtra("day", 2));
        host.run();
        controller.newIntent(shadowOf(notification(10).contentIntent).getSavedIntent());
        assertTrue(list.isGroupExpanded(2));
    }

    /** The "language" extra sets the service texts (from its first command on), the download ids and the restarted list. */
    @Test
    public void languageExtraSwitchesTexts() {
        ExpandableListView list = start();
        host.app.startService(new Intent(host.app, AudioService.class).setAction(AudioService.MP3_PLAY_LESSON_INTENT)
                .putExtra("language", "es").putExtra("year", 2020).putExtra("quarter", 1).putExtra("lesson", 1).putExtra("day", 2));
        host.run();
        assertEquals("es-2020-1-01-2", new LessonIndex(2020, 1, 1, 2).getId(host.app));
        controller.pause().stop().restart().start().resume();
        assertTrue(host.runUntil(() -> rows(list).contains("Week 1 Study|Lección 1: Diciembre 28-Enero 3")));
        assertEquals("Introducción|Week 1 Study", rows(list).get(0));
        assertEquals("Lección 1 - Domingo", title(notification(10)));
    }

    /** Play, pause, resume, stop and play time reach the Application's tracker (dry-run hits in the log). */
    @Test
    public void analyticsReceivePlayback() {
        ShadowLog.setLoggable("GAv4", Log.VERBOSE);
        GoogleAnalytics.getInstance(host.app).setDryRun(true);
        playSunday(start());
        click(R.id.button_play);
        click(R.id.button_pause);
        click(R.id.button_close);
        controller.pause().stop();
        String day = "el=l/2019-11-29";
        for (String hit : new String[] {"ea=play, ec=listen, " + day, "ea=pause, ec=AudioService, " + day,
                "ea=resume, ec=AudioService, " + day, "ea=stop, ec=AudioService, " + day, "promoa=play_time, "}) {
            assertTrue(hit, host.runUntil(() -> hits().stream().anyMatch(h -> h.contains(hit))));
        }
    }

    private ExpandableListView start() {
        controller = Robolectric.buildActivity(ActivityWeeks.class).setup();
        activity = controller.get();
        ExpandableListView list = activity.findViewById(R.id.listview_weeks);
        assertTrue(host.runUntil(() -> list.getCount() > 0));
        return list;
    }

    private void playSunday(ExpandableListView list) {
        if (!list.isGroupExpanded(0)) {
            tap(list, ExpandableListView.getPackedPositionForGroup(0));
        }
        tap(list, ExpandableListView.getPackedPositionForChild(0, 2));
    }

    private void tap(ExpandableListView list, long packed) {
        int flat = list.getFlatListPosition(packed);
        layout();
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, list.getItemIdAtPosition(flat));
        host.run();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void send(PendingIntent intent) throws PendingIntent.CanceledException {
        intent.send();
        host.run();
    }

    private void layout() {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
    }

    private List<String> rows(ListView list) {
        layout();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(android.R.id.text1);
            TextView subtitle = list.getChildAt(i).findViewById(android.R.id.text2);
            rows.add(title.getText() + (subtitle == null ? "" : "|" + subtitle.getText()));
        }
        return rows;
    }

    private void assertPlayer(String title, String subtitle, int button) {
        View player = activity.findViewById(R.id.player);
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals(title, ((TextView) player.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(subtitle, ((TextView) player.findViewById(android.R.id.text2)).getText().toString());
        for (int id : new int[] {R.id.button_play, R.id.button_pause}) {
            assertEquals(id == button ? View.VISIBLE : View.GONE, player.findViewById(id).getVisibility());
        }
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private List<String> hits() {
        List<String> hits = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            hits.add(item.msg);
        }
        return hits;
    }
}
