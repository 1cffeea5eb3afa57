/*
 * Blocks the caller until the defaults are written, then starts a fetch and activation without
 * waiting for it. Config values can therefore be read as soon as initialize returns, and fetched
 * values replace the defaults once a fetch and activation succeed.
 */
package lib.appkit.helpers;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

/**
 * Sets Remote Config's defaults so that they can be read at once, then fetches the remote values.
 */
public class RemoteConfigHelper {

	private static final String TAG = "RemoteConfigHelper";

	/**
	 * Returns once getString reads the defaults of the XML resource defaultsResId. The defaults are
	 * written on a background thread, and the main thread may not wait with Tasks.await, so this
	 * waits on a latch that the task's own thread releases. A failed fetch (no network) keeps the
	 * defaults.
	 */
	public static void initialize(Context context, FirebaseRemoteConfig remoteConfig, int defaultsResId) {
		final CountDownLatch defaultsSet = new CountDownLatch(1);
		// Completion listeners otherwise run on the main thread, which is blocked in await when
		// initialize is called from it, so the latch would never be released. This executor runs
		// the listener on whatever thread completes the task.
		remoteConfig.setDefaultsAsync(defaultsResId).addOnCompleteListener(new Executor() {
			@Override
			public void execute(Runnable runnable) {
				runnable.run();
			}
		}, new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				defaultsSet.countDown();
			}
		});
		try {
			defaultsSet.await();
		} catch (InterruptedException e) {
			// Restores the interrupt flag and goes on, in which case the defaults may not be set
			// yet.
			Thread.currentThread().interrupt();
		}

		// This listener runs on the default executor, and nothing waits for it.
		remoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
			@Override
			public void onComplete(Task<Boolean> task) {
				if (!task.isSuccessful())
					Log.i(TAG, "Remote Config fetch failed; the defaults stay", task.getException());
			}
		});
	}
}
