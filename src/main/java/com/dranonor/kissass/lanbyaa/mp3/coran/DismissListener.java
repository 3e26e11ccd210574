package com.dranonor.kissass.lanbyaa.mp3.coran;

import android.content.DialogInterface;

/**
 * The track info dialog (2) was cancelled: it is removed so the next one is built fresh.
 */
public class DismissListener implements DialogInterface.OnCancelListener {
	private final Audio65216 activity;

	public DismissListener(Audio65216 activity) {
		this.activity = activity;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
		activity.removeDialog(2);
	}
}
