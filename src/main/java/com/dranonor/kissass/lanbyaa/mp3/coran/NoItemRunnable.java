package com.dranonor.kissass.lanbyaa.mp3.coran;

import android.widget.Toast;

/**
 * The progress dialog (3) had no track to read: it goes and a toast says so.
 */
public class NoItemRunnable implements Runnable {
	private final Audio65216 activity;

	public NoItemRunnable(Audio65216 activity) {
		this.activity = activity;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	}
}
