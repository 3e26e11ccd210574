/*
 * Publishes the bound AudioCacheService to Audio65216 as both its service and its AudioCacheStore,
 * and clears both on disconnect.
 */
package com.dranonor.kissass.lanbyaa.mp3.coran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class CacheServiceConnection implements ServiceConnection {
	private final Audio65216 activity;

	public CacheServiceConnection(Audio65216 activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		AudioCacheService service = (AudioCacheService)((ServiceBinder)binder).getService();
		activity.cacheService = service;
		// The same object fills both fields, so they are always set and cleared together.
		activity.cacheStore = service;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.cacheService = null;
		activity.cacheStore = null;
	}
}
