/*
 * Applies the result of a background cache load to the shared AudioCacheService state. A LOADED,
 * CANCELLED or ERROR broadcast is acted on only when its file name equals the service's
 * loadingFileName, so results for an earlier or superseded request are ignored. Each accepted
 * outcome clears isLoading and loadingFileName. A successful load also replaces the service's
 * cache and cacheFileName.
 */
package com.dranonor.kissass.lanbyaa.mp3.coran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;
    public AudioCacheLoaderReceiver(final AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.dranonor.kissass.lanbyaa.mp3.coran.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String file = intent.getStringExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.FILENAME");
            if (file != null && file.equals(service.loadingFileName)) {
                service.cacheFileName = file;
                // The loaded map arrives as a parcelable extra and replaces the previous cache
                // object outright, so the listener below must be attached to this new instance.
                service.cache = (AudioCacheMap) intent.getParcelableExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.AUDIO_CACHE");
                // If this file was also queued as pending, that request is now satisfied and the
                // queue is cleared.
                if (file.equals(service.pendingFileName)) {
                    service.pendingFileName = "";
                }

                service.cache.setListener(new LoaderCacheListener(this));
                service.broadcastLoaded(file);
                service.isLoading = false;
                service.loadingFileName = "";
            }
        } else if ("com.dranonor.kissass.lanbyaa.mp3.coran.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String file = intent.getStringExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.FILENAME");
            if (file != null && file.equals(service.loadingFileName)) {
                service.broadcastCancelled(file);
                service.isLoading = false;
                service.loadingFileName = "";
            }
        } else if ("com.dranonor.kissass.lanbyaa.mp3.coran.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String file = intent.getStringExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.FILENAME");
            if (file != null && file.equals(service.loadingFileName)) {
                service.broadcastError();
                service.isLoading = false;
                service.loadingFileName = "";
            }
        }
    }
}
