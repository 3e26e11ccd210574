package com.dranonor.kissass.lanbyaa.mp3.coran;

import android.content.DialogInterface;

/**
 * Closes the track info dialog (2); it is removed so the next one is built fresh.
 */
public class OkListener implements DialogInterface.OnClickListener {
	private final Audio65216 activity;

	public OkListener(Audio65216 activity) {
		this.activity = activity;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
		activity.removeDialog(2);
	}
}
