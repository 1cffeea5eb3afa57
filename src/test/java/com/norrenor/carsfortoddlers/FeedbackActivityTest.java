/*
 * Drives the feedback flow from start to end. Each test stores a first-run time 50 hours back,
 * starts the main screen, picks its rate item and builds FeedbackActivity from the intent that
 * this started. Taps find dialog buttons by their text. After each path the test checks the intent
 * that started, that the activity is finishing, and the analytics events logged with value 50.
 */
package com.norrenor.carsfortoddlers;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeedbackActivityTest extends AppTest {

	private static final String STORE_PAGE = "http://play.google.com/store/apps/details?id=com.norrenor.carsfortoddlers";

	private FeedbackActivity activity;

	/** Opens the feedback from the rate item of the main screen, 50 hours after install. */
	private void openFeedback() {
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
				.putLong("installed_at", System.currentTimeMillis() - 50 * 3600000L - 60000).apply();
		MainListActivity main = startMain().get();
		// clickMenuItem hands the item straight to the activity's item handler, so the item need
		// not be in a shown menu.
		shadowOf(main).clickMenuItem(R.id.action_rate);
		activity = Robolectric.buildActivity(FeedbackActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
	}

	/** Taps the button of the dialog on show that has the text of textId. */
	private void tap(int textId) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		findByText(dialog.getWindow().getDecorView(), activity.getString(textId)).performClick();
		idle();
	}

	private void assertEvents(String... labels) {
		for (String label : labels) {
			// Each label must appear in the GoogleAnalytics log as a UI_Action Feedback_Button_tap
			// event with value 50; the order of the events is not checked.
			assertTrue(label, log("GoogleAnalytics").contains("category=UI_Action, action=Feedback_Button_tap, label=" + label + ", value=50}"));
		}
	}

	private Intent nextStarted() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void likeThenReviewOpensTheStoreAppElseTheStorePage() {
		openFeedback();
		// Like opens the next dialog, whose buttons include review and share.
		tap(R.string.dialog_button_like);
		tap(R.string.dialog_button_review);

		Intent market = nextStarted();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse("market://details?id=com.norrenor.carsfortoddlers"), market.getData());
		assertTrue(activity.isFinishing());
		assertEvents("Open_Feedback", "I_Like_It", "Review_App");

		// Second round: the market intent no longer resolves, so the same taps must open the store
		// page.
		onlyABrowserOpens(Uri.parse(STORE_PAGE));
		openFeedback();
		tap(R.string.dialog_button_like);
		tap(R.string.dialog_button_review);
		assertEquals(Uri.parse(STORE_PAGE), nextStarted().getData());
	}

	@Test
	public void likeThenShareOffersTheShareText() {
		openFeedback();
		tap(R.string.dialog_button_like);
		tap(R.string.dialog_button_share);

		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(activity.getString(R.string.message_to_share) + " " + STORE_PAGE, send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(activity.isFinishing());
		assertEvents("Share_App");
	}

	@Test
	public void dislikeThenSendWritesAnEmailWithTheAppsDetails() {
		openFeedback();
		tap(R.string.dialog_button_dislike);
		tap(R.string.dialog_button_send);

		Intent email = nextStarted();
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("mailto", email.getData().getScheme());
		assertEquals("support@example.com", email.getData().getSchemeSpecificPart());
		assertEquals("Feedback on " + activity.getString(R.string.app_name), email.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = email.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.startsWith(activity.getString(R.string.support_email_body)));
		// The body carries the package name, version code and version name, one per line.
		assertTrue(body, body.contains("\nAppID: com.norrenor.carsfortoddlers\nAppVersion: 1\nAppVersionName: 1.0\n"));
		assertTrue(activity.isFinishing());
		assertEvents("I_Dislike_It", "Send_Email");
	}

	@Test
	public void cancelEndsTheFeedback() {
		openFeedback();
		// cancel, unlike a button tap, reaches the fragment's onCancel, which reports index -1.
		ShadowDialog.getLatestDialog().cancel();
		idle();

		assertTrue(activity.isFinishing());
		assertEvents("Cancel_Feedback");
		assertNull(nextStarted());
	}
}
