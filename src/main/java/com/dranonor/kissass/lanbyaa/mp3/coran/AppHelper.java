package com.dranonor.kissass.lanbyaa.mp3.coran;

import android.app.Activity;
import android.content.Context;

/**
 * Keeps the application context for code that has none (NetworkUtil).
 */
public class AppHelper {
	static Context context;

	static void register(Activity activity) {
		context = activity.getApplicationContext();
	}
}
