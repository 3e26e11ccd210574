package com.dranonor.kissass.lanbyaa.mp3.coran;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar and theme calls of the activities. The app has one theme, index 0.
 */
public class UiHelper {
	static int getThemeIndex(Context context) {
		return 0;
	}

	/**
	 * The text shared when nothing plays: the app's name.
	 */
	static String getThemeLabel(Context context, int themeIndex) {
		return context.getString(R.string.app_name);
	}

	static void configureActionBar(ActionBar actionBar, boolean showHomeAsUp, String style) {
		actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
		actionBar.setDisplayShowTitleEnabled(true);
	}

	static void applyActionBarStyle(Activity activity, ActionBar actionBar, int themeIndex) {
		updateActionBar(actionBar, themeIndex);
	}

	static void updateActionBar(ActionBar actionBar, int themeIndex) {
		actionBar.setTitle(R.string.app_name);
	}

	/**
	 * Home (up) finishes the activity.
	 */
	static boolean handleMenuItem(Activity activity, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			activity.finish();
			return true;
		}
		return false;
	}
}
