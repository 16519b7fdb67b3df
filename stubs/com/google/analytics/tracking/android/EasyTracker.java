/*
 * Stand-in for the Google Analytics v2 EasyTracker, which no registry serves. Analytics are not
 * rebuilt: the calls only write the activity they are given to the log, and nothing is sent.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.util.Log;

public class EasyTracker {
	private static final String TAG = "EasyTracker";
	private static EasyTracker sInstance;

	public static synchronized EasyTracker getInstance() {
		if (sInstance == null)
			sInstance = new EasyTracker();
		return sInstance;
	}

	public void activityStart(Activity activity) {
		Log.i(TAG, "start: " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		Log.i(TAG, "stop: " + activity.getClass().getSimpleName());
	}
}
