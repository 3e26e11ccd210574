package com.dranonor.kissass.lanbyaa.mp3.coran;

import android.os.Handler;

/**
 * Calls its callback every intervalMillis while running. Audio65216 posts the first tick and
 * sets or clears running.
 */
public class ProgressUpdater implements Runnable {
	final Handler handler = new Handler();
	final Runnable runnable = this;
	boolean running;
	long intervalMillis = 500;
	private final ProgressUpdaterCallback callback;

	public ProgressUpdater(ProgressUpdaterCallback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		callback.onTick();
		if(running)
			handler.postDelayed(this, intervalMillis);
	}
}
