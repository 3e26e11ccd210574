/*
 * Handles the outcome of a background cache save for AudioCacheService. A SAVED, CANCELLED or
 * ERROR broadcast counts only when its file name equals the service's savingFileName. Each such
 * outcome clears isSaving and savingFileName and then starts loading any pendingFileName. This
 * completes the save-then-load sequence that requestLoad starts when a different cache file is
 * already loaded, so the pending load runs whether the save succeeded or not.
 */
package com.dranonor.kissass.lanbyaa.mp3.coran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheSaverReceiver extends BroadcastReceiver {
    private final AudioCacheService service;
    public AudioCacheSaverReceiver(final AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.dranonor.kissass.lanbyaa.mp3.coran.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String file = intent.getStringExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.FILENAME");
            if (file != null && file.equals(service.savingFileName)) {
                service.broadcastSaved(file);
                service.isSaving = false;
                service.savingFileName = "";

                // savingFileName is cleared first so that a later save of the same name can start
                // again. loadCache clears pendingFileName itself when it matches, and the
                // assignment below also covers the case where loadCache returned without starting
                // because that name was already loading.
                if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
                    service.loadCache(service.pendingFileName);
                    service.pendingFileName = "";
                }
            }
        } else if ("com.dranonor.kissass.lanbyaa.mp3.coran.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String file = intent.getStringExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.FILENAME");
            if (file != null && file.equals(service.savingFileName)) {
                service.broadcastCancelled(file);
                service.isSaving = false;
                service.savingFileName = "";

                // Same follow-up as after a successful save, so a cancelled save still lets the
                // requested file load.
                if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
                    service.loadCache(service.pendingFileName);
                    service.pendingFileName = "";
                }
            }
        } else if ("com.dranonor.kissass.lanbyaa.mp3.coran.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String file = intent.getStringExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.FILENAME");
            if (file != null && file.equals(service.savingFileName)) {
                service.broadcastError();
                service.isSaving = false;
                service.savingFileName = "";

                // Same follow-up on a save error: the queued load is started and the queue
                // emptied.
                if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
                    service.loadCache(service.pendingFileName);
                    service.pendingFileName = "";
                }
            }
        }
    }
}
