package com.norrenor.carsfortoddlers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Runs a chain of dialogs: 0 asks "like?", 1 offers review or share, 2 offers email. Every button
 * is logged, then the next dialog is shown or the activity finishes.
 */
public class FeedbackActivity extends AppCompatActivity implements FeedbackDialogFragment.FeedbackListener {

    /**
     * Indexed by actionId in onButtonClicked: 0 is opening the flow, 6 is cancel. The order must
     * match those ids.
     */
    private static final String[] ACTION_NAMES = {"Open_Feedback", "I_Like_It",
            "I_Dislike_It", "Review_App", "Share_App", "Send_Email",
            "Cancel_Feedback"};

    private Tracker tracker;

    // arrays containing title ids, button text ids and (icon) ids for the dialogs

    private static final int[] titleIds = {
            R.string.dialog_like,
            R.string.dialog_thanks,
            R.string.dialog_email_us
    };

    /**
     * titleIds, buttonTextIds and buttonIconIds are indexed by dialog id 0 to 2 and must stay
     * aligned.
     */
    private static final int[][] buttonTextIds = {
            { R.string.dialog_button_like, R.string.dialog_button_dislike },
            { R.string.dialog_button_review, R.string.dialog_button_share },
            { R.string.dialog_button_send }
    };

    private static final int[][] buttonIconIds = {
            { R.drawable.ic_button_star, R.drawable.ic_button_lifesaver },
            { R.drawable.ic_button_star, R.drawable.ic_button_share },
            { R.drawable.ic_button_email }
    };

    // private methods

    /**
     * Display feedback dialog
     * @param dialogId - unique id of the dialog to show
     * @param titleId - message id of the dialog title
     * @param textId - message id of the dialog body text
     * @param buttonTxtIds - array of button text captions
     * @param buttonIcnIds - array of button icon resource ids
     */
    private void showFeedbackDialog(int dialogId, int titleId, int textId, int[] buttonTxtIds, int[] buttonIcnIds) {
        // Create the single-choice feedback dialog
        FeedbackDialogFragment feedbackAlertDialogFragment = new FeedbackDialogFragment();

        // Supply dialog id, title, text parameters of the dialog via argument bundle
        Bundle args = new Bundle();
        args.putInt("dialog_id", dialogId);
        args.putInt("dialog_title", titleId);
        args.putInt("dialog_text", textId);
        args.putIntArray("button_txt_ids", buttonTxtIds);
        args.putIntArray("button_icon_ids", buttonIcnIds);
        // The tag carries the dialog id, so each step gets a distinct tag.
        feedbackAlertDialogFragment.setArguments(args);

        // Show the feedback dialog fragment
        if (!isFinishing())
            feedbackAlertDialogFragment.show(getSupportFragmentManager(), "FeedbackDialogFragment" + dialogId);
    }

    /**
     * Rate the app. Open in the Market app -- or the browser if the Market app isn't available.
     */
    private void rateApp() {

        // Try to open the Market app
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        }
        catch (android.content.ActivityNotFoundException e1) {
            // The Market app is not available so try a browser.
            uri = Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName());
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (android.content.ActivityNotFoundException e2) {
                // no app or browser available to open the URI -- user can't rate via this app
            }
        }
    }

    /**
     * Share the app. Start an activity to simplify sharing via text messaging, etc.
     */
    private void shareApp() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // note recipient is determined in the Activity launched by the intent chooser.
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.message_to_share) + " http://play.google.com/store/apps/details?id="
                + getPackageName());
        sendIntent.setType("text/plain");
        try {
            startActivity(Intent.createChooser(sendIntent, null));
        }
        catch (android.content.ActivityNotFoundException e1) {
            // no app available to share with
        }
    }

    // public methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CrashHandler.install();

        // obtain the FirebaseAnalytics instance.
        FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.activity_feedback);

        // Only on first creation, so a recreated activity does not log or show the opening dialog
        // again.
        if (savedInstanceState == null) {

            sendAnalyticsEvent("UI_Action", "Feedback_Button_tap", ACTION_NAMES[0], -1);

            showFeedbackDialog(0, titleIds[0], R.string.dialog_explain, buttonTextIds[0], buttonIconIds[0]);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // analytics tracking
        tracker = AnalyticsTrackers.getInstance().getTracker(AnalyticsTrackers.TrackerTarget.APP);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onStart() {
        super.onStart();		// Always call superclass method first
    }

    @Override
    protected void onStop() {
        super.onStop();		// Always call superclass method first
    }

    @Override
    public void onButtonClicked(int dialogId, int buttonIndex) {

        // -1 means no further dialog, and the activity finishes after logging.
        int nextDialogId = -1;
        int actionId = -1;

        // respond to the selection based on the id of the dialog
        switch (dialogId) {

            // Like App?
            case 0:
                if (buttonIndex == 0) {
                    nextDialogId = 1;
                    actionId = 1;
                } else if (buttonIndex == 1) {
                    nextDialogId = 2;
                    actionId = 2;
                } else {
                    // Any button index other than 0 or 1 counts as cancel.
                    actionId = 6;
                }
                break;

            // Review or share the app
            case 1:
                if (buttonIndex == 0) {
                    // Rate and share end the flow, because nextDialogId stays -1.
                    rateApp();
                    actionId = 3;
                } else if (buttonIndex == 1) {
                    shareApp();
                    actionId = 4;
                }
                else {
                    actionId = 6;
                }
                break;

            // Email Dev
            case 2:
                if (buttonIndex == 0) {
                    PackageInfo pInfo = null;
                    try {
                        pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        // ignore. build default email
                    }

                    // If the package lookup fails, the email still goes out with an empty name and
                    // code 0.
                    String versionName = "";
                    int versionCode = 0;
                    if (pInfo != null) {
                        versionName = pInfo.versionName;
                        versionCode = pInfo.versionCode;
                    }

                    // friendly debug info
                    String locale = getResources().getConfiguration().locale.toString();
                    String osVersion = Build.VERSION.RELEASE;
                    String model = Build.MODEL;

                    String bodyDebugData =
                            getString(R.string.support_email_body) + "\n\n\n\n\n--------------------------------------------"
                                    + "\nAppID: " + getPackageName() + "\nAppVersion: " + versionCode + "\nAppVersionName: " + versionName
                                    + "\nOSVersion: " + osVersion + "\nLocale: " + locale + "\nModel: " + model + "\n";

                    // support_email_subject is a format string; the app name is its argument.
                    sendEmail(getString(R.string.support_email), String.format(getString(R.string.support_email_subject),
                            getString(R.string.app_name)), bodyDebugData);
                    actionId = 5;
                }
                else {
                    actionId = 6;
                }
                break;

            default:
                actionId = 6;
                break;
        }
        // send analytics
        sendAnalyticsEvent("UI_Action", "Feedback_Button_tap", ACTION_NAMES[actionId], -1);

        // show next dialog
        if (nextDialogId != -1) {
            showFeedbackDialog(nextDialogId, titleIds[nextDialogId], R.string.dialog_explain, buttonTextIds[nextDialogId], buttonIconIds[nextDialogId]);
        }
        else {
            finish();
        }
    }

    private void sendEmail(String emailId, String subject, String message) {
        // SENDTO with a mailto: URI resolves only to apps that handle email.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO); // it's not ACTION_SEND
        emailIntent.setData(Uri.fromParts("mailto", emailId, null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);

        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException ex) {
        }
    }

    private void sendAnalyticsEvent(String category, String action, String label, long value)
    {
        // we want to track the hours since install so get that if the param value is < 0
        if (value < 0)
        {
            // A negative value is replaced by whole hours since install. Example: 5,400,000 ms
            // is 1 hour. It stays negative if installed_at is missing (-1) or not in the past.
            SharedPreferences settings = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            long installedAt = settings.getLong("installed_at", -1);
            long now = System.currentTimeMillis();

            if (installedAt >= 0L && installedAt < now) {
                long hoursSinceInstall = (now - installedAt) / 3600000L;
                value = hoursSinceInstall;
            }
        }
        // analytics tracking
        tracker = AnalyticsTrackers.getInstance().getTracker(AnalyticsTrackers.TrackerTarget.APP);
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.setCategory(category);
        eventBuilder.setAction(action);
        eventBuilder.setLabel(label);
        eventBuilder.setValue(value);
        tracker.send(eventBuilder.build());
    }

}
