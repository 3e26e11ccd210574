package com.dranonor.kissass.lanbyaa.mp3.coran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for SetRingtoneService results and unregistered in onStop. It changes no
 * activity state.
 */
public class SetRingtoneReceiver extends BroadcastReceiver {
	final Audio65216 activity;

	public SetRingtoneReceiver(Audio65216 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
