package com.dranonor.kissass.lanbyaa.mp3.coran;

import android.widget.Toast;

/**
 * The track could not be opened for its info: the progress dialog (3) goes and a toast says so.
 */
public class IoErrorRunnable implements Runnable {
	private final Audio65216 activity;

	public IoErrorRunnable(Audio65216 activity, AudioItem item) {
		this.activity = activity;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.error_reading_track_info, Toast.LENGTH_LONG).show();
	}
}
