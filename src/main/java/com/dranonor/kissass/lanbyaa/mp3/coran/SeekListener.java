package com.dranonor.kissass.lanbyaa.mp3.coran;

import android.widget.SeekBar;

/**
 * The time label follows the user's drag; the service seeks when the drag ends.
 */
public class SeekListener implements SeekBar.OnSeekBarChangeListener {
	private final Audio65216 activity;

	public SeekListener(Audio65216 activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if(fromUser)
			activity.setCurrentTime(TimeFormatter.format(progress));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if(activity.audioService != null)
			activity.audioService.seekTo(seekBar.getProgress());
	}
}
