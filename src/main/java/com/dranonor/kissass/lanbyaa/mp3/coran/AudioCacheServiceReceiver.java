/*
 * Holds an activity reference but does nothing with any broadcast it receives.
 */
package com.dranonor.kissass.lanbyaa.mp3.coran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio65216 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
