/*
 * Lets the user buy a subscription for a lesson through Google Play, or donate a chosen amount
 * through Google Play or PayPal. onCreate reads the year, quarter and lesson from the intent,
 * starts binding the billing service through the resolver, builds a PurchaseManager and shows
 * either the thank-you panel or the donation prompt. Clicks all go through onClick, and the
 * donation amount comes from the tag of the checked radio button, which indexes two parallel
 * arrays. When a purchase is reported, a dialog offers to play the lesson's commentary through
 * AudioService, then closes the activity with a result code. The resolver bound in onCreate is
 * released in onDestroy.
 */
package com.dranevan.SabbathSchoolAudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.dranevan.SabbathSchoolAudio.billing.BillingServiceResolver;
import com.dranevan.SabbathSchoolAudio.billing.Callback;
import com.dranevan.SabbathSchoolAudio.billing.PurchaseManager;
import com.dranevan.SabbathSchoolAudio.player.AudioService;
import com.google.android.gms.analytics.GoogleAnalytics;

public class PurchaseActivity extends AppCompatActivity implements Callback<PurchaseManager>, View.OnClickListener, PurchaseManager.OnItemPurchased {

    /**
     * One resolver per activity: onCreate binds it before any PurchaseManager is built from it,
     * and onDestroy unbinds it. Its own onCreate first drops any earlier connection, so a repeated
     * call does not leave two bindings.
     */
    private final BillingServiceResolver billingServiceResolver = new BillingServiceResolver();
    /**
     * Replaced in onNewIntent and again whenever accept delivers a manager; onActivityResult and
     * the subscription button use whichever one is current.
     */
    private PurchaseManager purchaseManager;
    RadioGroup donationGroup;
    /**
     * Lesson identity passed on to the subscription purchase; set from intent extras in onCreate
     * and onNewIntent.
     */
    int lesson;
    int quarter;
    int year;
    private final int CURRENT_QUARTER = R.array.quarter_2020_1;

    /**
     * Parallel to donationAmounts: the same index picks both the PayPal link resource and the
     * amount, so the two arrays must keep the same order and length (seven entries, indices 0 to
     * 6).
     */
    int[] paypalUrls = new int[] {
            R.string.paypal_1,
            R.string.paypal_2,
            R.string.paypal_5,
            R.string.paypal_10,
            R.string.paypal_20,
            R.string.paypal_50,
            R.string.paypal_100
    };
    int [] donationAmounts = new int [] {
        1,  2,  5,  10, 20, 50, 100
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.panda_vida);
        // Missing extras fall back to the defaults given here, so the screen still has a lesson to
        // act on.
        year = getIntent().getIntExtra("year", 2020);
        quarter = getIntent().getIntExtra("quarter", 1);
        lesson = getIntent().getIntExtra("lesson", 1);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Binding starts before the manager is created because the manager is given this resolver.
        // Binding completes asynchronously, so the service may not be connected yet when the next
        // line runs.
        billingServiceResolver.onCreate(this);

        purchaseManager = PurchaseManager.newInstance(this, billingServiceResolver, this, true);

        // The panel is chosen now and chosen again in accept once a manager is delivered.
        setVisibilities(purchaseManager);


        // subscription button, then the Google Play and PayPal donation controls
        findViewById(R.id.button_subscription).setOnClickListener(this);

        donationGroup = findViewById(R.id.donation_group);
        findViewById(R.id.donation_google).setOnClickListener(this);
        findViewById(R.id.donation_paypal).setOnClickListener(this);
        findViewById(R.id.more_information).setOnClickListener(this);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent points the screen at another lesson; with no intent, the same fallbacks as
        // in onCreate are used.
        if(intent != null) {
            year = intent.getIntExtra("year", 2020);
            quarter = intent.getIntExtra("quarter", 1);
            lesson = intent.getIntExtra("lesson", 1);
        } else {
            year = 2020;
            quarter = 1;
            lesson = 1;
        }

        // A fresh manager replaces the one built earlier, and the panels are chosen again from it.
        purchaseManager = PurchaseManager.newInstance(this, billingServiceResolver, this, true);

        setVisibilities(purchaseManager);

        // to launch the subscription purchase
        findViewById(R.id.button_subscription).setOnClickListener(this);


    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Analytics start and stop are paired in onStart and onStop, so each period on screen is
        // reported.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handle results from purchases. Otherwise when our purchases are activated, they won't
        // be properly set as active.
        if (data == null) {
            // A null data intent returns here without reaching super, so no handler sees that
            // result.
            return;
        }

        // When the manager recognises the result it consumes it and super is skipped; otherwise
        // the result falls through to the default handling.
        if(purchaseManager.handleActivityResult(requestCode, resultCode, data, this)) {
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.button_subscription:

            // Any failure while starting the subscription flow becomes a retry toast and is not
            // reported in any other way.
            try {
                purchaseManager.purchaseSubscription(this, year, quarter, lesson);
            } catch (Exception e) {
                Toast.makeText(this, R.string.error_try_again, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.donation_google:
            googleClicked();
            break;
        case R.id.donation_paypal:
            // The toast shows the selected amount (for example, 5 for the third choice) before the
            // browser opens.
            Toast.makeText(this, String.format("donation of %d", getSelectedAmount()), Toast.LENGTH_SHORT).show();
            paypalClicked();
            break;
        case R.id.more_information:
            // Opens an external help page in whatever app handles ACTION_VIEW for the URL.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.google.com/googleplay/answer/7018481?co=GENIE.Platform%3DAndroid&hl=en"));
            startActivity(i);
            break;
        }
    }


    /**
     * Reads the checked button's tag, a decimal string, as an index into both parallel arrays: a
     * tag of "3" yields amount 10 and the paypal_10 link. A button must be checked, and its tag
     * must lie between 0 and 6.
     */
    public int getSelectedIndex() {
        RadioGroup radioGroup = findViewById(R.id.donation_group);
        RadioButton btn = findViewById(radioGroup.getCheckedRadioButtonId());
        return Integer.parseInt((String) btn.getTag()); // point to the index we expect for string resource and donation amount
    }

    public int getSelectedAmount() {
        int index = getSelectedIndex();
        return donationAmounts[index];
    }

    public String getSelectedPaypalString() {
        int index = getSelectedIndex();
        return getString(paypalUrls[index]);
    }


    /**
     * Opens the PayPal link for the selected amount in the app that handles ACTION_VIEW, then logs
     * the amount.
     */
    public void paypalClicked() {
        String url = getSelectedPaypalString();
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        Log.i("dranevan", String.format("paypal? %d", getSelectedAmount()));
    }

    public void googleClicked() {
        int price = getSelectedAmount();
        // A separate manager with a null third argument is built just for this donation; it does
        // not replace the purchaseManager field.
        PurchaseManager purchaseManager = PurchaseManager.newInstance(this, billingServiceResolver, null);

        try {
            // Failures are only logged, and the user sees no message.
            purchaseManager.donate(this, price);
        } catch (Exception e) {
            Log.i("dranevan", "donation error", e);
        }


    }




    /**
     * Plays the commentary for the lesson.
     */
    private void playCommentary(final int year, final int quarter, final int lesson, boolean shouldQuit) {

        // The extras name the lesson that AudioService should play.
        Intent i = new Intent(this, AudioService.class);
        i.setAction(AudioService.MP3_PLAY_COMMENTARY_INTENT);
        i.putExtra(AudioService.MP3_YEAR_EXTRA,year);
        i.putExtra(AudioService.MP3_LESSON_NUMBER_EXTRA,lesson);
        i.putExtra(AudioService.MP3_QUARTER_EXTRA,quarter);

        // From Android O onward, startForegroundService is used, which obliges the service to call
        // startForeground shortly after it starts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            startService(i);
        } else {
            startForegroundService(i);
        }

        // With shouldQuit, the user must confirm a thank-you dialog before the activity closes;
        // otherwise it closes at once.
        if(shouldQuit) {

            new AlertDialog.Builder(PurchaseActivity.this)
                    .setTitle(R.string.thank_you_title)
                    .setMessage(R.string.thank_you_message)

                    // Specifying a listener allows you to take an action before dismissing the dialog.
                    // The dialog is automatically dismissed when a dialog button is clicked.
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            PurchaseActivity.this.finish();
                        }
                    })
                    .create().show();
        } else {
            finish();
        }

    }


    @Override
    public void onBackPressed() {
        // Back reports RESULT_CANCELED to the caller, the same code as declining in the purchased
        // dialog.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Called with the purchased lesson; the dialog asks whether to play its commentary now. Yes
     * starts playback and sets RESULT_FIRST_USER, while No sets RESULT_CANCELED, so the caller can
     * tell the two answers apart.
     */
    @Override public void purchased(final int year, final int quarter, final int lesson) {

        new AlertDialog.Builder(PurchaseActivity.this)
                .setTitle(R.string.thank_you_title)
                .setMessage(R.string.thank_you_message_play_close)

                // Specifying a listener allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        playCommentary(year, quarter, lesson, false);
                        dialog.dismiss();
                        PurchaseActivity.this.setResult(Activity.RESULT_FIRST_USER);
                        PurchaseActivity.this.finish();
                    }
                })

                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        PurchaseActivity.this.setResult(Activity.RESULT_CANCELED);
                        PurchaseActivity.this.finish();
                    }
                })
                .create().show();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds the connection made in onCreate; the resolver then clears it, so a second call
        // does nothing.
        billingServiceResolver.onDestroy(this);
    }

    /**
     * Receives a manager through the Callback interface, makes it current and chooses the panels
     * again from its subscription state.
     */
    @Override public void accept(final PurchaseManager purchaseManager) {
        this.purchaseManager = purchaseManager;
        setVisibilities(purchaseManager);
    }


    /**
     * Shows the thank-you panel to subscribers and the donation prompt otherwise, hiding the
     * other. If either view is absent, nothing changes.
     */
    private void setVisibilities(final PurchaseManager purchaseManager) {

        final View thankYouView = findViewById(R.id.thank_you_view);
        final View considerDonationView = findViewById(R.id.consider_donation_view);

        if(thankYouView != null && considerDonationView != null) {
            if (purchaseManager.hasSubscription()) {
                considerDonationView.setVisibility(View.GONE);
                thankYouView.setVisibility(View.VISIBLE);
            } else {
                thankYouView.setVisibility(View.GONE);
                considerDonationView.setVisibility(View.VISIBLE);
            }
        }
    }

}
