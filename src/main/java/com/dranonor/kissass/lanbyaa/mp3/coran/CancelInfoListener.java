package com.dranonor.kissass.lanbyaa.mp3.coran;

import android.content.DialogInterface;

/**
 * The progress dialog (3) was cancelled: the info task stops and the dialog is removed, so a
 * recreated activity does not prepare it again.
 */
public class CancelInfoListener implements DialogInterface.OnCancelListener {
	private final Audio65216 activity;

	public CancelInfoListener(Audio65216 activity) {
		this.activity = activity;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCancel(DialogInterface dialog) {
		// Null when opening the asset failed
		if (activity.infoTask != null)
			activity.infoTask.cancel(true);
		activity.infoTask = null;
		activity.pendingInfoItem = null;
		activity.removeDialog(3);
	}
}
