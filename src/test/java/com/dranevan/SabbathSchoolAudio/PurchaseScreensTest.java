/*
 * Drives the purchase, support, donation and one-time alert screens under Robolectric. Each test
 * gets a fresh Host whose billing binder starts with nothing owned and is told, step by step,
 * which SKUs are owned. Screens are built from the intents the app itself started. Host.run and
 * runUntil pass on started service intents and drain the main looper so background loads post
 * back. Started service intents form one queue that both audioStart and Host.run drain, so
 * whichever reads first gets each intent.
 */
package com.dranevan.SabbathSchoolAudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dranevan.SabbathSchoolAudio.player.AudioService;
import com.dranevan.SabbathSchoolAudio.ui.PurchaseCommentaryListItemView;
import com.dranevan.SabbathSchoolAudio.util.OneTimeAlerter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PurchaseScreensTest {
    private final Host host = new Host();

    /** A commentary not owned prompts for a purchase; unpaid fails; once owned it plays. */
    @Test
    public void commentaryNotOwnedPromptsThenPlaysOnceOwned() throws Exception {
        ActivityWeeks weeks = start();
        ExpandableListView list = weeks.findViewById(R.id.listview_weeks);
        // Group 2 is lesson 3, and its child 0 is the commentary row, which is shown as a purchase
        // row while nothing is owned; clicking it starts the launcher with lesson 3.
        list.expandGroup(2);
        host.run();
        // The flat position counts group headers and expanded children; subtracting the first
        // visible position turns it into an index among the list's current child views, which is
        // what getChildAt takes.
        int pos = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 0));
        View row = list.getChildAt(pos - list.getFirstVisiblePosition());
        assertTrue(row instanceof PurchaseCommentaryListItemView);
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        Intent open = shadowOf(weeks).getNextStartedActivity();
        assertEquals(LaunchPlayLessonActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(3, open.getIntExtra("lesson", 0));

        LaunchPlayLessonActivity launch = Robolectric.buildActivity(LaunchPlayLessonActivity.class, open).setup().get();
        // The prompt is not there right after setup, so the host is run, up to 500 rounds of 10
        // ms, until the fragment tagged purchase appears.
        host.runUntil(() -> launch.getSupportFragmentManager().findFragmentByTag("purchase") != null);
        Dialog prompt = ((DialogFragment) launch.getSupportFragmentManager().findFragmentByTag("purchase")).getDialog();
        assertTrue(prompt.isShowing());
        assertEquals(launch.getString(R.string.purchase_title), ((TextView) prompt.findViewById(android.R.id.title)).getText().toString());
        // With nothing owned both purchase buttons fail and each shows a toast, hence a count of 2
        // with the retry message last; no audio command starts and the launcher stays open.
        prompt.findViewById(R.id.button_purchase_lesson).performClick();
        prompt.findViewById(R.id.button_subscription).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(launch.getString(R.string.error_try_again), ShadowToast.getTextOfLatestToast());
        assertNull(audioStart());
        assertFalse(launch.isFinishing());

        // A second launcher for the same intent, built once the lesson SKU is owned, plays the
        // commentary and finishes without adding a prompt.
        host.billing.markOwned("lesson_20_q1_03");
        LaunchPlayLessonActivity owned = Robolectric.buildActivity(LaunchPlayLessonActivity.class, open).setup().get();
        idleUntil(owned::isFinishing);
        assertCommentary(audioStart(), 3);
        assertNull(owned.getSupportFragmentManager().findFragmentByTag("purchase"));

        // Owning the subscription makes the first launcher's still-open prompt succeed: its
        // subscription button now starts the lesson 3 commentary and finishes that launcher.
        host.billing.markOwned("quarterly_subscription");
        prompt.findViewById(R.id.button_subscription).performClick();
        assertCommentary(audioStart(), 3);
        assertTrue(launch.isFinishing());
    }

    /** The support screen, opened while a lesson plays, subscribes for its lesson, donates, links help and shows the subscriber's panel. */
    @Test
    public void supportScreenSubscribesDonatesAndThanks() throws Exception {
        ActivityWeeks weeks = start();
        // A lesson 5 playback is started and delivered so the weeks screen shows its play button;
        // the support screen built next carries the same year, quarter and lesson extras.
        host.app.startService(new Intent(host.app, AudioService.class).setAction(AudioService.MP3_PLAY_LESSON_INTENT)
                .putExtra("year", 2020).putExtra("quarter", 1).putExtra("lesson", 5).putExtra("day", 1));
        host.run();
        assertEquals(View.VISIBLE, weeks.findViewById(R.id.button_play).getVisibility());
        shadowOf(weeks).clickMenuItem(R.id.menu_support);
        Intent support = shadowOf(weeks).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), support.getComponent().getClassName());
        PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class,
                new Intent(support).putExtra("year", 2020).putExtra("quarter", 1).putExtra("lesson", 5)).setup().get();
        settle();
        assertPanels(screen, false);
        screen.findViewById(R.id.more_information).performClick();
        Intent help = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https", help.getData().getScheme());
        // Choosing the 5 amount and PayPal opens the paypal_5 link, while the Google Play donation
        // is refused with BILLING_UNAVAILABLE in the log and opens nothing.
        screen.findViewById(R.id.radio_5).performClick();
        screen.findViewById(R.id.donation_paypal).performClick();
        assertView(shadowOf(screen).getNextStartedActivity(), screen.getString(R.string.paypal_5));
        screen.findViewById(R.id.donation_google).performClick();
        assertRefused();
        assertNull(shadowOf(screen).getNextStartedActivity());

        // A second support screen, built from the plain support intent after the subscription is
        // owned, shows the thank-you panel instead of the donation one, and is then closed with
        // back.
        host.billing.markOwned("quarterly_subscription");
        PurchaseActivity subscriber = Robolectric.buildActivity(PurchaseActivity.class, support).setup().get();
        settle();
        assertPanels(subscriber, true);
        subscriber.onBackPressed();

        // The first screen's subscription button now succeeds and shows the thank-you alert; its
        // positive button, once the looper is idled, starts the lesson 5 commentary and finishes
        // the screen.
        screen.findViewById(R.id.button_subscription).performClick();
        AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(thanks);
        assertEquals(screen.getString(R.string.thank_you_title), shadowOf(thanks).getTitle().toString());
        thanks.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertCommentary(audioStart(), 5);
        assertTrue(screen.isFinishing());
        weeks.findViewById(R.id.button_close).performClick();
        host.run();
    }

    /** The donation dialog's PayPal button opens the chosen amount's link, "once" goes to billing. */
    @Test
    public void donationDialogPaypalAndGooglePlay() {
        ActivityWeeks weeks = start();
        AlertDialog dialog = openDonation(weeks);
        assertEquals(weeks.getString(R.string.donation_title), shadowOf(dialog).getTitle().toString());
        for (int id : new int[] {R.id.donation_1, R.id.donation_2, R.id.donation_5, R.id.donation_10, R.id.donation_20, R.id.donation_50, R.id.donation_100}) {
            assertNotNull(dialog.findViewById(id));
        }
        assertEquals(weeks.getString(R.string.donation_paypal), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(weeks.getString(R.string.donation_once), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.findViewById(R.id.donation_50).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        assertView(shadowOf(weeks).getNextStartedActivity(), weeks.getString(R.string.paypal_50));

        dialog = openDonation(weeks);
        dialog.findViewById(R.id.donation_10).performClick();
        // The once button with 10 chosen goes to billing, which refuses; the dialog closes, its
        // fragment is removed and no activity starts.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run();
        assertRefused();
        assertFalse(dialog.isShowing());
        assertNull(weeks.getSupportFragmentManager().findFragmentByTag("donationfragment"));
        assertNull(shadowOf(weeks).getNextStartedActivity());
    }

    /** The one-time alert shows its message in the app's dialog style, records its key and then shows no more. */
    @Test
    public void oneTimeAlertShowsAndRecords() {
        ActivityWeeks weeks = start();
        // The first call for key seen_notice shows the alert and stores true under that key in the
        // default preferences; the second call shows nothing, so the latest dialog is still the
        // first one.
        OneTimeAlerter.ConditionalShowAlert(weeks, "seen_notice", "Notice", R.string.thank_you_message);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Notice", shadowOf(alert).getTitle().toString());
        assertEquals(weeks.getString(R.string.thank_you_message), shadowOf(alert).getMessage().toString());
        // The alert's context is the platform theme wrapper whose base is the support library
        // wrapper carrying the dialog theme; the casts fail if that nesting changes.
        ContextThemeWrapper style = (ContextThemeWrapper) ((android.view.ContextThemeWrapper) alert.getContext()).getBaseContext();
        assertEquals(R.style.DialogStyleLight_Custom, style.getThemeResId());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(weeks).getBoolean("seen_notice", false));
        alert.dismiss();
        OneTimeAlerter.ConditionalShowAlert(weeks, "seen_notice", "Notice", R.string.thank_you_message);
        assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Fails the test if the weeks list has no row after runUntil's roughly five seconds, so
     * callers can rely on the groups existing.
     */
    private ActivityWeeks start() {
        ActivityWeeks weeks = Robolectric.buildActivity(ActivityWeeks.class).setup().get();
        assertTrue(host.runUntil(() -> ((ExpandableListView) weeks.findViewById(R.id.listview_weeks)).getCount() > 0));
        return weeks;
    }

    private AlertDialog openDonation(ActivityWeeks weeks) {
        shadowOf(weeks).clickMenuItem(R.id.menu_donate);
        host.run();
        assertNotNull(weeks.getSupportFragmentManager().findFragmentByTag("donationfragment"));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Returns the last intent whose action starts with ssa., or null; it drains the whole queue,
     * so intents read here never reach their service through Host.run.
     */
    private Intent audioStart() {
        Intent found = null;
        for (Intent i; (i = host.shadowApp.getNextStartedService()) != null; ) {
            if (i.getAction() != null && i.getAction().startsWith("ssa.")) {
                found = i;
            }
        }
        return found;
    }

    /**
     * Checks before each round and gives up silently after 500 rounds of idling plus 10 ms sleep;
     * callers assert the outcome themselves.
     */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Idles until the AsyncTasks queued so far (the purchase refreshes) have posted back. */
    private static void settle() throws InterruptedException {
        // The serial executor runs tasks one at a time in order, so the marker sets done only
        // after every task queued before it has run; the last idle runs the results those tasks
        // posted, which the loop may exit before running.
        shadowOf(Looper.getMainLooper()).idle();
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        idleUntil(done::get);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertPanels(Activity screen, boolean subscriber) {
        assertEquals(subscriber ? View.VISIBLE : View.GONE, screen.findViewById(R.id.thank_you_view).getVisibility());
        assertEquals(subscriber ? View.GONE : View.VISIBLE, screen.findViewById(R.id.consider_donation_view).getVisibility());
    }

    private static void assertCommentary(Intent play, int lesson) {
        assertNotNull(play);
        assertEquals("ssa.mp3_play_commentary", play.getAction());
        assertEquals(2020, play.getIntExtra("year", 0));
        assertEquals(1, play.getIntExtra("quarter", 0));
        assertEquals(lesson, play.getIntExtra("lesson", 0));
    }

    private static void assertView(Intent intent, String url) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    /**
     * Passes if any log under tag dranevan says donation error with a throwable whose message
     * names BILLING_UNAVAILABLE.
     */
    private static void assertRefused() {
        assertTrue(ShadowLog.getLogsForTag("dranevan").stream().anyMatch(log -> "donation error".equals(log.msg)
                && log.throwable.getMessage().contains("BILLING_UNAVAILABLE")));
    }
}
