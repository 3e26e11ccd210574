/*
 * Wraps the activity's seek bar refresh as a Runnable that can be posted or run later.
 */
package com.dranonor.kissass.lanbyaa.mp3.coran;

public class SeekBarRefresher implements Runnable {
	private final Audio65216 activity;

	public SeekBarRefresher(Audio65216 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.updateSeekBar();
	}
}
