/*
 * Each ProgressUpdater tick flips the activity's current-time label between visible and invisible,
 * so it blinks at the tick interval; a missing label is skipped.
 */
package com.dranonor.kissass.lanbyaa.mp3.coran;

import android.view.View;
import android.widget.TextView;

/**
 * Blinks the current time while playback is paused.
 */
public class ProgressUpdaterCallback {
	private final Audio65216 activity;

	public ProgressUpdaterCallback(Audio65216 activity) {
		this.activity = activity;
	}

	void onTick() {
		TextView time = activity.timeCurrent;
		if(time != null)
			time.setVisibility(time.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
	}
}
