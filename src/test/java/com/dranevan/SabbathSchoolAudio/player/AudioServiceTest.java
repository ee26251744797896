/*
 * Robolectric tests for lesson playback: how lesson and commentary URLs are built from templates,
 * which source and titles a play request picks, the error notifications, the state sequence of
 * MediaPlayerWrapper, and what the mini player shows. Each test sends commands by calling the
 * service's onStartCommand directly with intents, mostly built by lesson(), and then calls
 * host.run() so the asynchronous work finishes before it checks results. Results are read from
 * host.played, from the controller's title and subtitle, and from notifications looked up by id
 * through the shadow NotificationManager. JUnit makes a new instance for each test method, so each
 * test gets its own Host.
 */
package com.dranevan.SabbathSchoolAudio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.dranevan.SabbathSchoolAudio.Host;
import com.dranevan.SabbathSchoolAudio.R;
import com.dranevan.SabbathSchoolAudio.data.LessonDay;
import com.dranevan.SabbathSchoolAudio.data.LessonIndex;
import com.dranevan.SabbathSchoolAudio.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Base that every expected URL below starts with; a built URL must equal it plus the template
     * path exactly.
     */
    private static final String URL = "http://localhost:18080/";
    private final Host host = new Host();

    /** getLessonUrl picks the template by day.audio and fills in the day's date; getCommentaryUrl pads the lesson. */
    @Test
    public void urlsFollowTemplates() {
        // The month argument 11 shows up as 12 in the expected paths ("2019-12-29", "dic-29",
        // "191229"), so the tests expect a zero-based month.
        LessonDay day = new LessonDay("Sunday", 2019, 11, 29);
        // Only the empty audio template uses the index: year 2020, quarter 1 and lesson 1 padded
        // to "01", followed by the day name lowercased from the LessonDay. The other templates use
        // only the day's date.
        LessonIndex index = new LessonIndex(2020, 1, 1, 2);
        String[][] cases = {{"", "lessons/2020-1-01-sunday.mp3"}, {"alternate", "alternate/2019-12-29.mp3"},
                {"new_alternate", "new_alternate/2019/dic-29.mp3"}, {"rusek", "rusek/191229.mp3"}};
        for (String[] c : cases) {
            // day.audio is changed in place, so each case reuses the same day and date.
            day.audio = c[0];
            assertEquals(URL + c[1], AudioService.getLessonUrl(host.app, index, day));
        }
        // Lesson 3 is padded to two digits ("03"), as lessons are in the lesson template.
        assertEquals(URL + "commentary/2020-1-03.mp3", AudioService.getCommentaryUrl(host.app, 2020, 1, 3));
    }

    /** playLesson sends the introduction (0), the summary (15) and day 0 to the commentary, other days to the lesson URL. */
    @Test
    public void playLessonBranches() {
        // Lessons 0 and 15 go to the commentary whatever the day is. Both are expected to carry
        // "Week 1 Study" as their subtitle.
        assertPlays(0, 3, "commentary/2020-1-00.mp3", "Week 1 Study|Introduction");
        assertPlays(15, 3, "commentary/2020-1-15.mp3", "Week 1 Study|Summary");
        // Day 0 of an ordinary lesson plays the commentary for that lesson number.
        assertPlays(3, 0, "commentary/2020-1-03.mp3", "Lesson 3 - Commentary|Week 3 Study");
        // Day 5 maps to Wednesday. In errorsLeaveNotification, day 3 maps to Monday.
        assertPlays(3, 5, "lessons/2020-1-03-wednesday.mp3", "Lesson 3 - Wednesday|Wednesday Reading");
    }

    /** A missing lesson and a failed source leave an error notification (id 11) after STOPPED. */
    @Test
    public void errorsLeaveNotification() {
        // This intent carries only a day, with no year, quarter or lesson, and the test expects it
        // to be rejected as an invalid lesson.
        host.audio.onStartCommand(new Intent(AudioService.MP3_PLAY_LESSON_INTENT).putExtra("day", 2), 0, 1);
        host.run();
        assertEquals("Invalid lesson", text(notification(MediaPlayerNotificationManager.ERROR_ID)));
        // Clears the first error so that the next assertion can only pass on a newly posted
        // notification.
        notificationManager().cancelAll();
        play(14, 2);
        assertEquals("Invalid lesson", text(notification(MediaPlayerNotificationManager.ERROR_ID)));
        // Registers an IOException for exactly the URL that play(2, 3) will request, so setting
        // the data source fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL + "lessons/2020-1-02-monday.mp3"), new IOException());
        play(2, 3);
        assertEquals("Something went wrong. Please try again.", text(notification(MediaPlayerNotificationManager.ERROR_ID)));
        // After the failure, the error notification is the only one left, and the service reports
        // it has stopped.
        assertNull(notification(MediaPlayerNotificationManager.PLAYER_ID));
        assertEquals(AudioService.STATUS_STOPPED, host.audio.controller.playerStatus());
    }

    /** The wrapper reports loading, playing, paused, stopped; no duration or position unless prepared; resume when stopped is error 1. */
    @Test
    public void wrapperStates() {
        MediaPlayerWrapper wrapper = new MediaPlayerWrapper();
        wrapper.onCreate(host.app);
        List<Integer> states = new ArrayList<>();
        List<Integer> errors = new ArrayList<>();
        wrapper.setMediaPlayerWrapperListener(new MediaPlayerWrapper.MediaPlayerWrapperListener() {
            @Override
            public void onError(MediaPlayerWrapper sender, int what) {
                errors.add(what);
            }

            @Override
            public void onNewState(MediaPlayerWrapper sender, int state) {
                states.add(state);
            }
        });
        wrapper.play(URL + "lessons/2020-1-01-sunday.mp3");
        // Before preparation finishes, duration and position both report -1.
        assertEquals(-1, wrapper.getDuration());
        assertEquals(-1, wrapper.getCurrentPosition());
        // Draining the main looper lets the shadow player finish preparing, after which real
        // values come back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(60000, wrapper.getDuration());
        assertEquals(0, wrapper.getCurrentPosition());
        wrapper.pause();
        wrapper.resume();
        wrapper.stop();
        assertEquals(-1, wrapper.getDuration());
        assertEquals(-1, wrapper.getCurrentPosition());
        // Traced: play gives 0 (loading) and then 1 (playing) once prepared; pause gives 2, resume
        // gives 1, stop gives 3.
        assertEquals(Arrays.asList(0, 1, 2, 1, 3), states);
        // Resuming after stop adds no state and reports error code 1 instead.
        wrapper.resume();
        assertEquals(Arrays.asList(1), errors);
    }

    /** The mini player shows the loading, playing, paused and stopped states it hears from the controller; one polling task runs at a time. */
    @Test
    public void playerViewStates() throws Exception {
        PlayerView view = new PlayerView(host.app);
        view.setPlayerController(host.audio.controller);
        // The view stays hidden until the controller reports something to show.
        assertEquals(View.GONE, view.getVisibility());
        host.audio.onStartCommand(lesson(1, 2), 0, 1);
        // Right after the command, before host.run(), only the loading panel is shown and seeking
        // is disabled.
        assertShown(view, R.id.loadingPanel);
        assertFalse(view.findViewById(R.id.player_seek).isEnabled());
        host.run();
        assertShown(view, R.id.button_play, R.id.time);
        assertTrue(view.findViewById(R.id.player_seek).isEnabled());
        // Reads PlayerView's private polling task by reflection so the test can check that it
        // ends.
        Field task = PlayerView.class.getDeclaredField("task");
        task.setAccessible(true);
        AsyncTask<?, ?, ?> first = (AsyncTask<?, ?, ?>) task.get(view);
        // Sets the same controller a second time. The pause that follows must let the first task
        // reach FINISHED, meaning only one polling task is left running.
        view.setPlayerController(host.audio.controller);
        host.audio.onStartCommand(new Intent(AudioService.MP3_PAUSE_INTENT), 0, 2);
        assertTrue(host.runUntil(() -> first.getStatus() == AsyncTask.Status.FINISHED));
        assertShown(view, R.id.button_pause, R.id.time);
        host.audio.onStartCommand(new Intent(AudioService.MP3_STOP_INTENT), 0, 3);
        // Stop hides the view at once, with no host.run() needed.
        assertEquals(View.GONE, view.getVisibility());
    }

    /**
     * Always uses start id 1, then runs the host until the playback work has been done.
     */
    private void play(int lesson, int day) {
        host.audio.onStartCommand(lesson(lesson, day), 0, 1);
        host.run();
    }

    private void assertPlays(int lesson, int day, String url, String texts) {
        play(lesson, day);
        // host.played must hold exactly the data source built from the expected URL.
        assertEquals(DataSource.toDataSource(URL + url), host.played);
        assertEquals(texts, host.audio.controller.getTitle() + "|" + host.audio.controller.getSubtitle());
    }

    /**
     * Year 2020 and quarter 1 are fixed, so the expected URLs all start "2020-1-".
     */
    private static Intent lesson(int lesson, int day) {
        return new Intent(AudioService.MP3_PLAY_LESSON_INTENT).putExtra("year", 2020).putExtra("quarter", 1)
                .putExtra("lesson", lesson).putExtra("day", day);
    }

    private static void assertShown(PlayerView view, Integer... ids) {
        assertEquals(View.VISIBLE, view.getVisibility());
        // Each of the four parts must be VISIBLE if listed and GONE otherwise, so an extra part
        // left showing fails the test.
        for (int id : new int[] {R.id.loadingPanel, R.id.button_play, R.id.button_pause, R.id.time}) {
            assertEquals(Arrays.asList(ids).contains(id) ? View.VISIBLE : View.GONE, view.findViewById(id).getVisibility());
        }
    }

    private Notification notification(int id) {
        // Returns null when nothing is posted under that id, which is what the PLAYER_ID check
        // relies on.
        return shadowOf(notificationManager()).getNotification(id);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String text(Notification notification) {
        // Throws if no notification was posted, so callers only use it where one is expected.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
