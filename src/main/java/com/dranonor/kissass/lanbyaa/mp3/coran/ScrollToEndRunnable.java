package com.dranonor.kissass.lanbyaa.mp3.coran;

import android.widget.ScrollView;

/**
 * Scrolls the track info to the activity's saved offset, so a recreated dialog comes back where
 * it was.
 */
public class ScrollToEndRunnable implements Runnable {
	private final Audio65216 activity;
	private final ScrollView view;

	public ScrollToEndRunnable(Audio65216 activity, ScrollView view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	public void run() {
		view.scrollTo(0, activity.trackInfoScrollY);
	}
}
