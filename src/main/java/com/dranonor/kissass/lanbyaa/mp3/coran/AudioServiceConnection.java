/*
 * Hands the bound AudioService to Audio65216 by writing its fields directly, and clears them on
 * disconnect.
 */
package com.dranonor.kissass.lanbyaa.mp3.coran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class AudioServiceConnection implements ServiceConnection {
	private final Audio65216 activity;

	public AudioServiceConnection(Audio65216 activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		activity.audioService = (AudioService)((ServiceBinder)binder).getService();
		activity.serviceBound = true;
		// This call runs only after both fields are set, so the activity already records the
		// service as bound.
		activity.updateSeekBar();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.audioService = null;
		activity.serviceBound = false;
	}
}
