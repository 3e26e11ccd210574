/*
 * Holds the resumed activity in a static field: onResumed sets it and onPaused clears it, while
 * the other lifecycle hooks do nothing.
 */
package com.dranonor.kissass.lanbyaa.mp3.coran;

import android.app.Activity;

/**
 * Keeps the activity in the foreground (resumed), null when none is.
 */
public class ActivityTracker {
	static Activity current;

	static void onCreated(Activity activity) {
	}

	static void onStarted(Activity activity) {
	}

	static void onRestarted() {
	}

	static void onResumed(Activity activity) {
		current = activity;
	}

	static void onPaused(Activity activity) {
		// The field is compared by identity, so a pause that arrives after another activity
		// resumed leaves the newer activity in place.
		if (current == activity)
			current = null;
	}

	static void onStopped(Activity activity) {
	}

	static void onDestroyed(Activity activity) {
	}

	static void onBackPressed(Activity activity) {
	}
}
