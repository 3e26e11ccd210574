package com.dranonor.kissass.lanbyaa.mp3.coran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for SetRingtoneService results and unregistered in onStop. It reads the
 * action and changes no activity state.
 */
public class SetRingtoneReceiver extends BroadcastReceiver {
	final Audio65216 activity;

	public SetRingtoneReceiver(Audio65216 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(!"com.dranonor.kissass.lanbyaa.mp3.coran.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.dranonor.kissass.lanbyaa.mp3.coran.SetRingtoneService.ERROR".equals(action);
		}
	}
}
