/*
 * Stand-in for the BugSense crash-report library, which no registry serves. Crash reporting is
 * not rebuilt: every call only writes what it is given to the log, and nothing is sent anywhere.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {
	private static final String TAG = "BugSenseHandler";

	public static void initAndStartSession(Context context, String apiKey) {
		Log.i(TAG, "session started for " + context.getClass().getName());
	}

	public static void closeSession(Context context) {
		Log.i(TAG, "session closed for " + context.getClass().getName());
	}

	public static void sendEvent(String event) {
		Log.i(TAG, "event: " + event);
	}

	public static void sendException(Exception e) {
		Log.w(TAG, "exception", e);
	}
}
