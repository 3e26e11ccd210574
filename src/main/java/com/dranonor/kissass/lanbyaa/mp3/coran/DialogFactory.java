/*
 * Builds a title-only alert dialog that shows the app name for the given activity.
 */
package com.dranonor.kissass.lanbyaa.mp3.coran;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class DialogFactory {
	/**
	 * Dialog 0: the app's name.
	 */
	static Dialog createDialog(Activity activity) {
		return new AlertDialog.Builder(activity).setTitle(R.string.app_name).create();
	}
}
