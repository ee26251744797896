/*
 * Tracks which billing products the user owns and starts purchases through the in-app billing
 * service. Owned product ids live in itemsOwned. It is loaded from a private preferences file when
 * the object is built, replaced by refreshPurchases after querying both in-app items and
 * subscriptions, and extended by handleActivityResult after a purchase. Each of these changes is
 * written back as one comma-joined string. The purchase methods build a product id and an optional
 * payload and launch the buy flow with REQUEST_PURCHASE, so the caller's activity must pass its
 * results on to handleActivityResult or consumeDonation.
 */
package com.dranevan.SabbathSchoolAudio.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.dranevan.SabbathSchoolAudio.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class PurchaseManager {
    /**
     * Request code given to startIntentSenderForResult; both result handlers ignore results that
     * carry any other code.
     */
    public static final int REQUEST_PURCHASE = 10001;
    private final Context context;
    private final BillingServiceHolder billingService;
    /**
     * Billing API version passed to every billing service call in this class.
     */
    private static final int API_VERSION = 3;

    public interface Holder {
        PurchaseManager getPurchaseManager();
    }

    /**
     * Owned product ids. Null means nothing was ever stored or fetched, and newInstance takes that
     * as the cue to refresh; any non-null set counts as known, even an empty one.
     */
    Set<String> itemsOwned;

    public interface OnItemPurchased {
        void purchased(int year, int quarter, int lesson);
    }

    public static PurchaseManager newInstance(Context context, BillingServiceHolder billingServiceHolder, Callback<PurchaseManager> onItemsRefreshed) {
        return newInstance(context, billingServiceHolder, onItemsRefreshed, false);
    }

    /**
     * Throws when forceRefresh is set without a callback, since the refresh result can only be
     * delivered through it. A refresh starts only when a callback is given and either no stored
     * list exists or forceRefresh is set; otherwise the stored list is used as is and the callback
     * is never called.
     */
    public static PurchaseManager newInstance(Context context, BillingServiceHolder billingServiceHolder, Callback<PurchaseManager> onItemsRefreshedOrNull, boolean forceRefresh) {
        if (forceRefresh && onItemsRefreshedOrNull == null)
            throw new IllegalArgumentException("forceRefresh requires a callback");
        PurchaseManager pm = new PurchaseManager(context, billingServiceHolder);

        if ((pm.itemsOwned == null || forceRefresh) && onItemsRefreshedOrNull != null) {
            pm.refreshPurchases(onItemsRefreshedOrNull);
        }

        return pm;
    }


    private PurchaseManager(Context context, BillingServiceHolder billingService) {
        this.context = context;
        this.billingService = billingService;

        readPurchaseInfo();
    }

    private void readPurchaseInfo() {
        // A missing preference yields null, which keeps the never-refreshed state.
        itemsOwned = split(getPreferences().getString("itemsOwned", null));
    }

    /**
     * Reverses join, so "a,b" becomes {a, b}. A stored empty string gives a set holding one empty
     * string rather than an empty set.
     */
    private Set<String> split(String itemsOwned) {
        if (itemsOwned == null) return null;

        HashSet<String> items = new HashSet<>();
        Collections.addAll(items, itemsOwned.split(","));
        return items;
    }

    private void writePurchaseInfo() {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString("itemsOwned", join(itemsOwned));
        // commit writes synchronously, so the list is on disk before the caller continues.
        editor.commit();
    }

    /**
     * Joins ids with commas in the set's iteration order, so {a, b} gives "a,b"; split reads an id
     * back intact only if it contains no comma.
     */
    private String join(Set<String> items) {
        if (items == null) return null;

        StringBuilder builder = new StringBuilder();
        for (String item : items) {
            if (builder.length() > 0) builder.append(",");
            builder.append(item);
        }

        return builder.toString();
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences("purchases", Context.MODE_PRIVATE);
    }

    //TODO prevent calling startForResult twice.
    //TODO prevent the user from pressing the buy button twice

    public void refreshPurchases(final Callback<PurchaseManager> onRefreshed) {
        // The query is deferred until the holder hands over a billing service through this
        // callback.
        this.billingService.notify(new Callback<IInAppBillingService>() {
            @Override
            public void accept(IInAppBillingService billingService) {
                // Load the purchases async.
                //TODO making this async might introduce race conditions on writes
                new AsyncTask<Object, Object, Set<String>>() {
                    @Override
                    protected Set<String> doInBackground(Object[] params) {

                        // Both product types go into one set, so subscriptions and lessons are
                        // looked up the same way.
                        HashSet<String> items = new HashSet<>();

                        // If a query throws, the exception is only printed and the ids gathered so
                        // far are still returned and stored, so a failed refresh can leave a
                        // smaller set than before.
                        try {
                            queryAllPurchases("inapp", items);
                            queryAllPurchases("subs", items);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        return items;
                    }


                    @Override
                    protected void onPostExecute(Set<String> items) {
                        // onPostExecute runs on the main thread, so itemsOwned is replaced there
                        // and not from the background thread; it is persisted before the callback
                        // sees the new state.
                        itemsOwned = items;

                        writePurchaseInfo();

                        onRefreshed.accept(PurchaseManager.this);
                    }
                }.execute();
            }
        });
    }


    public boolean hasSubscription() {
        // Any attached debugger makes this report a subscription, whatever is owned.
        if (Debug.isDebuggerConnected())
            return true;

        if (itemsOwned == null)
            return false;

        return itemsOwned.contains(createSubscriptionId());
    }

    /**
     * The subscription unlocks every lesson; otherwise the exact lesson id must be owned.
     */
    public boolean isPurchased(int year, int quarter, int lesson) {
        if (itemsOwned == null)
            return false;

        //noinspection SimplifiableIfStatement
        if (itemsOwned.contains(createSubscriptionId()))
            return true;
        return itemsOwned.contains(createItemId(year, quarter, lesson));
    }

    public void donate(Activity activity, int donation) throws RemoteException, IntentSender.SendIntentException {
        // The donation id takes the amount as given, so 5 becomes "donation_5". No payload is
        // sent, so no lesson callback follows.
        purchase(activity, String.format(Locale.US, "donation_%d", donation), "inapp", null);
    }

    public void purchaseLesson(Activity context, int year, int quarter, int lesson) throws RemoteException, IntentSender.SendIntentException {
        // The payload carries the lesson so that handleActivityResult can tell the caller which
        // lesson was bought.
        purchase(context, createItemId(year, quarter, lesson), "inapp", createDeveloperPayload(year, quarter, lesson));
    }

    public void purchaseSubscription(Activity context) throws RemoteException, IntentSender.SendIntentException {
        purchase(context, createSubscriptionId(), "subs", null);
    }

    public void purchaseSubscription(Activity context, int year, int quarter, int lesson) throws RemoteException, IntentSender.SendIntentException {
        // Same subscription product as above, but with a lesson payload so the result handler
        // reports that lesson afterwards.
        purchase(context, createSubscriptionId(), "subs", createDeveloperPayload(year, quarter, lesson));
    }

    /**
     * On success, consumes the purchase with the billing service so the same donation product can
     * be bought again. Returns true only if the consume call raised no RemoteException. Unlike
     * handleActivityResult, it does not record the product in itemsOwned.
     */
    public boolean consumeDonation(int requestCode, int resultCode, Intent data, OnItemPurchased onItemPurchased) {
        if (requestCode != REQUEST_PURCHASE)
            return false;

        final ResponseCode responseCode = ResponseCode.fromIntent(data);
        if (responseCode == ResponseCode.RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            Gson gson = new GsonBuilder().create();
            PurchaseResult purchaseResult = gson.fromJson(purchaseData, PurchaseResult.class);
            try {
                billingService.getBillingService().consumePurchase(API_VERSION,
                        purchaseResult.packageName, purchaseResult.purchaseToken);
            } catch (RemoteException e) {
                return false;
            }
            Log.i("dranevan", "donation successful");

            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true for any REQUEST_PURCHASE result, even a cancelled one, so the caller knows it
     * was handled. Only RESULT_OK records the product and persists it.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data, OnItemPurchased onItemPurchased) {
        if (requestCode != REQUEST_PURCHASE)
            return false;

        final ResponseCode responseCode = ResponseCode.fromIntent(data);
        if (responseCode == ResponseCode.RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            Gson gson = new GsonBuilder().create();
            PurchaseResult purchaseResult = gson.fromJson(purchaseData, PurchaseResult.class);
            // itemsOwned can still be null here if no refresh has finished yet.
            if (itemsOwned == null)
                itemsOwned = new HashSet<>();
            itemsOwned.add(purchaseResult.productId);
            writePurchaseInfo();

            // Results built by dispatchActivityResult carry no orderId, so items that were already
            // owned are not sent to analytics. Revenue is a fixed figure per product: 500.0 for
            // the subscription and 150.0 for anything else.
            if (purchaseResult.orderId != null) {
                double value = createSubscriptionId().equals(purchaseResult.productId) ? 500.0 : 150.0;

                Tracker tracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.global_tracker);
                HitBuilders.TransactionBuilder transactionBuilder = new HitBuilders.TransactionBuilder();
                tracker.send(transactionBuilder
                        .setTransactionId(purchaseResult.orderId)
                        .setRevenue(value)
                        .setAffiliation(purchaseResult.productId)
                        .build());
            }

            // The payload is year:quarter:lesson from createDeveloperPayload, so "2021:3:7" is
            // parsed into 2021, 3 and 7.
            if (purchaseResult.developerPayload != null) {
                String[] split = purchaseResult.developerPayload.split(":");
                onItemPurchased.purchased(Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2]));
            }
        }
        return true;
    }

    /**
     * Gson maps the JSON fields of INAPP_PURCHASE_DATA onto these public fields by name.
     */
    public static class PurchaseResult {
        public String orderId;
        public String packageName;
        public String productId;
        public String purchaseTime;
        public String developerPayload;
        public String purchaseToken;
    }

    /**
     * Asks the billing service for a buy intent and launches it; the outcome arrives later in the
     * activity's onActivityResult with REQUEST_PURCHASE. If the product is already owned, a
     * success result is delivered at once instead. Any other response code throws a
     * RuntimeException. The payload is returned only when the buy flow was started.
     */
    private String purchase(Activity activity, String itemId, String itemType, String payload) throws RemoteException, IntentSender.SendIntentException {
        Bundle buyIntent = billingService.getBillingService().getBuyIntent(API_VERSION, context.getPackageName(), itemId, itemType, payload);
        switch (ResponseCode.fromBundle(buyIntent)) {
            case RESULT_OK:
                PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
                buyIntent.putString("itemId", itemId);
                buyIntent.putString("type", itemType);
                buyIntent.putString("payload", payload);
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_PURCHASE, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                return payload;
            case RESULT_ITEM_ALREADY_OWNED:
                dispatchActivityResult(activity, REQUEST_PURCHASE, ResponseCode.RESULT_OK.code, itemId, itemType, payload);
                return null;
            default:
                throw new RuntimeException("Unexpected Error: " + ResponseCode.fromBundle(buyIntent));
        }
    }

    /**
     * Builds the extras a real purchase result carries, RESPONSE_CODE 0 and INAPP_PURCHASE_DATA as
     * JSON holding productId and payload. It then calls the activity's protected onActivityResult
     * through reflection, so the normal result handling runs. Reflection failures are only
     * printed.
     */
    private void dispatchActivityResult(Activity activity, int requestCode, int resultCode, String itemId, String itemType, String payload) {

        // Deliver a successful purchase result to the activity through its onActivityResult.
        PurchaseResult purchaseResult = new PurchaseResult();
        purchaseResult.productId = itemId;
        purchaseResult.developerPayload = payload;

        Intent data = new Intent();
        data.putExtra("RESPONSE_CODE", 0);
        Gson gson = new GsonBuilder().create();
        data.putExtra("INAPP_PURCHASE_DATA", gson.toJson(purchaseResult));

        try {
            Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(activity, requestCode, resultCode, data);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private String createItemId(int year, int quarter, int lesson) {
        // The year is cut to two digits and the lesson padded to two, so year 2021, quarter 3,
        // lesson 7 gives "lesson_21_q3_07".
        return String.format(Locale.US, "lesson_%02d_q%d_%02d", year % 100, quarter, lesson);
    }

    private String createDeveloperPayload(int year, int quarter, int lesson) {
        return year + ":" + quarter + ":" + lesson;
    }

    /**
     * Pages through the results: each call returns a batch plus an INAPP_CONTINUATION_TOKEN, and
     * the loop repeats with that token until none comes back. A nonzero or missing RESPONSE_CODE
     * throws, which refreshPurchases catches.
     */
    private void queryAllPurchases(String itemType, Set<String> itemsOwned) throws RemoteException {
        String continuationToken = null;
        do {
            Bundle results = billingService.getBillingService().getPurchases(API_VERSION, context.getPackageName(), itemType, continuationToken);
            if (results.getInt("RESPONSE_CODE", -1) != 0)
                throw new RuntimeException("unexpected " + results);
            ArrayList<String> list = results.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            itemsOwned.addAll(list);
            continuationToken = results.getString("INAPP_CONTINUATION_TOKEN");
        } while (null != continuationToken);
    }


    private String createSubscriptionId() {
        return "quarterly_subscription";
    }


    /**
     * Constants are declared in code order 0 to 8, so each ordinal equals its code and fromInt can
     * index values() directly; a code outside that range makes the lookup throw.
     */
    enum ResponseCode {
        RESULT_OK(0),
        RESULT_USER_CANCELED(1),
        RESULT_UNUSED_2(2),
        RESULT_BILLING_UNAVAILABLE(3),
        RESULT_ITEM_UNAVAILABLE(4),
        RESULT_DEVELOPER_ERROR(5),
        RESULT_ERROR(6),
        RESULT_ITEM_ALREADY_OWNED(7),
        RESULT_ITEM_NOT_OWNED(8);

        /**
         * Default used when a response carries no RESPONSE_CODE, so the missing code maps to
         * RESULT_ERROR.
         */
        public static final int RESULT_UNKNOWN = RESULT_ERROR.code;

        private final int code;

        public static ResponseCode fromInt(int code) {
            return values()[code];
        }

        public static ResponseCode fromIntent(Intent intent) {
            // A null intent, such as a purchase activity returning no data, counts as an error.
            if (intent == null)
                return RESULT_ERROR;

            int code = intent.getIntExtra("RESPONSE_CODE", RESULT_UNKNOWN);
            return fromInt(code);
        }

        public static ResponseCode fromBundle(Bundle bundle) {
            if (bundle == null)
                return RESULT_ERROR;

            int code = bundle.getInt("RESPONSE_CODE", RESULT_UNKNOWN);
            return fromInt(code);
        }

        ResponseCode(int index) {
            this.code = index;
        }
    }
}
