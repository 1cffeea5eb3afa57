/*
 * Puts a handler ahead of whatever default uncaught-exception handler was set before install. Each
 * uncaught throwable is logged with its thread's name and then passed to the earlier handler, so
 * the usual crash handling still happens. logException logs caught throwables at warning level
 * under the same tag.
 */
package com.norrenor.carsfortoddlers;

import android.util.Log;

/**
 * The app's crash reporter: records uncaught exceptions in the log, then hands them on to the
 * handler that was there before, and logs the exceptions that the code catches.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "CrashHandler";

	private final Thread.UncaughtExceptionHandler previousHandler;

	private CrashHandler(Thread.UncaughtExceptionHandler previousHandler) {
		this.previousHandler = previousHandler;
	}

	/**
	 * Becomes the default uncaught-exception handler, once per process.
	 */
	public static synchronized void install() {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// The type check stops a second install from wrapping this handler in another one, which
		// would log each crash twice.
		if (!(current instanceof CrashHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(current));
		}
	}

	public static void logException(Throwable throwable) {
		Log.w(TAG, "Caught exception", throwable);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		Log.e(TAG, "Uncaught exception in thread " + thread.getName(), throwable);
		// With no earlier handler, the throwable is only logged.
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, throwable);
		}
	}
}
