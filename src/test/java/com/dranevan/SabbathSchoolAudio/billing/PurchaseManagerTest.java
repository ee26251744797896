/*
 * Tests how a PurchaseManager learns ownership: from a refresh against the host's billing binder,
 * from the stored itemsOwned preference, and from purchase activity results, and how it reports
 * refused purchases. Each test gets a fresh Host, whose binder starts with nothing owned, and a
 * resolver that connect() creates against the app. refreshed() waits for a refreshing instance's
 * callback.
 */
package com.dranevan.SabbathSchoolAudio.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dranevan.SabbathSchoolAudio.Host;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {
    private final Host host = new Host();
    private final BillingServiceResolver resolver = new BillingServiceResolver();

    /** Refreshed purchases decide lesson and subscription ownership and persist in the prefs. */
    @Test
    public void ownershipFollowsRefreshAndPersists() {
        connect();
        PurchaseManager unknown = PurchaseManager.newInstance(host.app, resolver, null);
        assertFalse(unknown.isPurchased(2020, 1, 3));
        assertFalse(unknown.hasSubscription());

        // After the refresh only lesson 3 is owned, its SKU is saved under itemsOwned in the
        // purchases prefs, and a manager built without a refresh already sees it.
        host.billing.markOwned("lesson_20_q1_03");
        PurchaseManager lesson = refreshed();
        assertTrue(lesson.isPurchased(2020, 1, 3));
        assertFalse(lesson.isPurchased(2020, 1, 4));
        assertFalse(lesson.hasSubscription());
        assertEquals("lesson_20_q1_03", host.app.getSharedPreferences("purchases", Context.MODE_PRIVATE).getString("itemsOwned", null));
        assertTrue(PurchaseManager.newInstance(host.app, resolver, null).isPurchased(2020, 1, 3));

        // The subscription makes any lesson count as purchased, as lesson 9, never marked owned,
        // shows.
        host.billing.markOwned("quarterly_subscription");
        PurchaseManager subscriber = refreshed();
        assertTrue(subscriber.hasSubscription());
        assertTrue(subscriber.isPurchased(2020, 1, 9));
    }

    /** Only an OK purchase result for the purchase request owns the item and reports its lesson; it is sent as a transaction. */
    @Test
    public void activityResultOwnsOnlyOkPurchases() {
        // Analytics runs dry and its GAv4 logs are captured at verbose level, so the transaction
        // can be found in the log at the end.
        ShadowLog.setLoggable("GAv4", Log.VERBOSE);
        GoogleAnalytics.getInstance(host.app).setDryRun(true);
        PurchaseManager manager = PurchaseManager.newInstance(host.app, resolver, null);
        List<String> bought = new ArrayList<>();
        PurchaseManager.OnItemPurchased listener = (year, quarter, lesson) -> bought.add(year + ":" + quarter + ":" + lesson);

        // A request code other than REQUEST_PURCHASE returns false; the purchase code with
        // RESPONSE_CODE 1 returns true as handled but owns nothing and calls no listener.
        assertFalse(manager.handleActivityResult(1, Activity.RESULT_OK, result(0, "lesson_20_q1_03", "2020:1:3"), listener));
        assertTrue(manager.handleActivityResult(PurchaseManager.REQUEST_PURCHASE, Activity.RESULT_OK, result(1, "lesson_20_q1_03", "2020:1:3"), listener));
        assertFalse(manager.isPurchased(2020, 1, 3));
        assertTrue(bought.isEmpty());

        // RESPONSE_CODE 0 owns the lesson, reports 2020:1:3 once, persists it for new managers,
        // and later logs ti=GPA.07, the order id result builds for code 0.
        assertTrue(manager.handleActivityResult(PurchaseManager.REQUEST_PURCHASE, Activity.RESULT_OK, result(0, "lesson_20_q1_03", "2020:1:3"), listener));
        assertEquals(Collections.singletonList("2020:1:3"), bought);
        assertTrue(manager.isPurchased(2020, 1, 3));
        assertTrue(PurchaseManager.newInstance(host.app, resolver, null).isPurchased(2020, 1, 3));
        assertTrue(host.runUntil(() -> ShadowLog.getLogsForTag("GAv4").stream().anyMatch(h -> h.msg.contains("ti=GPA.07"))));
    }

    /** A purchase the billing service refuses throws and owns nothing. */
    @Test
    public void refusedPurchaseThrows() {
        connect();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PurchaseManager manager = PurchaseManager.newInstance(host.app, resolver, null);
        assertTrue(assertThrows(RuntimeException.class, () -> manager.purchaseLesson(activity, 2020, 1, 3)).getMessage().contains("BILLING_UNAVAILABLE"));
        assertTrue(assertThrows(RuntimeException.class, () -> manager.purchaseSubscription(activity)).getMessage().contains("BILLING_UNAVAILABLE"));
        assertFalse(manager.isPurchased(2020, 1, 3));
    }

    /**
     * runs the host after onCreate so the work the resolver queued on the main looper has run
     * before managers are made.
     */
    private void connect() {
        resolver.onCreate(host.app);
        host.run();
    }

    private PurchaseManager refreshed() {
        AtomicReference<PurchaseManager> done = new AtomicReference<>();
        PurchaseManager.newInstance(host.app, resolver, done::set, true);
        assertTrue(host.runUntil(() -> done.get() != null));
        return done.get();
    }

    private static Intent result(int code, String sku, String payload) {
        // The orderId is GPA. plus the code plus 7, so code 0 gives GPA.07 and code 1 gives
        // GPA.17.
        return new Intent().putExtra("RESPONSE_CODE", code)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + sku + "\",\"developerPayload\":\"" + payload + "\",\"orderId\":\"GPA." + code + "7\"}");
    }
}
