/*
 * Base class of the Robolectric tests here. Before each test it sets up the app's Firebase init
 * provider and a media-info provider, and after each test it clears Firebase's app instances so
 * the next test can initialize anew. Its static helpers start MainListActivity, run the main
 * looper, tap list rows, leave only a browser to resolve a page, read the log by tag and find
 * views by their text.
 */
package com.norrenor.carsfortoddlers;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What Android does for the app and the tests need: the content provider made at process start,
 * the media info that the decoders would give each sound, and the running of the main looper.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

	@Before
	public void startProcess() {
		// The authority is the package name followed by firebaseinitprovider, the name under which
		// Android would register the provider.
		Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.norrenor.carsfortoddlers.firebaseinitprovider");
		// Every data source gets a 300 ms duration and no preparation delay, so MediaPlayer.create
		// on any sound resource gives a player.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
	}

	@After
	public void endProcess() {
		// Firebase keeps its default app in static state; without clearing it, the next test's
		// provider would find the previous test's app.
		FirebaseApp.clearInstancesForTest();
	}

	static void idle() {
		// Runs every task queued on the main looper up to now, which Robolectric's paused looper
		// otherwise leaves waiting.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ActivityController<MainListActivity> startMain() {
		// setup creates, starts, resumes and shows the activity, and idle then runs what those
		// steps posted.
		ActivityController<MainListActivity> controller = Robolectric.buildActivity(MainListActivity.class).setup();
		idle();
		return controller;
	}

	/** Taps row position of the main list and returns the Intent that the tap started. */
	static Intent tapRow(MainListActivity activity, int position) {
		ListView list = activity.findViewById(android.R.id.list);
		// The row view is built just for this click, and the position also serves as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** As on a device without a store app: only a browser opens page, and no other Intent resolves. */
	static void onlyABrowserOpens(Uri page) {
		// With checkActivities on, starting an intent that nothing resolves throws, and only the
		// ACTION_VIEW intent for page gets a resolver.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, page), new ResolveInfo());
	}

	/** The messages logged under tag, one a line. */
	static String log(String tag) {
		StringBuilder messages = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.append(item.msg).append('\n');
		}
		return messages.toString();
	}

	/** The first view under root that shows text, or null. */
	static View findByText(View root, CharSequence text) {
		// Searches depth first in child order and compares the shown text as a string.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = findByText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
