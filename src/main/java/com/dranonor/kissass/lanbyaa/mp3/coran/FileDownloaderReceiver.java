/*
 * Turns the downloader's broadcasts into cache state changes on AudioCacheService and rebroadcasts
 * them under AudioCache action names. An event is applied only when FROM_URI names an item the
 * cache already contains, so events for unknown URIs are dropped. DOWNLOADING marks the item and
 * forwards the target path. DOWNLOADED sets the cached flag and status and passes AUTOPLAY on.
 * CANCELLED and ERROR set the matching status, and ERROR also sends an error broadcast that
 * carries the message when one is given.
 */
package com.dranonor.kissass.lanbyaa.mp3.coran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileDownloaderReceiver extends BroadcastReceiver {

    private final AudioCacheService service;

    public FileDownloaderReceiver(final AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // This check is a separate if rather than part of the else-if chain below. Since an intent
        // has one action, at most one branch runs either way.
        if ("com.dranonor.kissass.lanbyaa.mp3.coran.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String from = intent.getStringExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.FROM_URI");
            if (from != null && from.length() > 0 && service.cache.containsItem(from)) {
                String to = intent.getStringExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.TO_PATH");
                service.cache.setStatus(from, DownloadStatus.DOWNLOADING);
                service.broadcastDownloading(from, to);
            }
        }
        if ("com.dranonor.kissass.lanbyaa.mp3.coran.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String from = intent.getStringExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.FROM_URI");
            if (from != null && from.length() > 0 && service.cache.containsItem(from)) {
                String to = intent.getStringExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.TO_PATH");
                // Setting the cached flag is what lets later download calls take the
                // already-in-cache path instead of downloading again.
                service.cache.setItemCached(from, true);
                service.cache.setStatus(from, DownloadStatus.DOWNLOADED);

                boolean autoPlay = intent.getBooleanExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.AUTOPLAY", false);
                service.broadcastDownloaded(from, to, autoPlay);
            }
        } else if ("com.dranonor.kissass.lanbyaa.mp3.coran.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String from = intent.getStringExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.FROM_URI");
            if (from != null && from.length() > 0 && service.cache.containsItem(from)) {
                // Cancellation only updates the status, and no broadcast is sent from here.
                service.cache.setStatus(from, DownloadStatus.CANCELLED);
            }
        } else if ("com.dranonor.kissass.lanbyaa.mp3.coran.FileDownloader.broadcast.ERROR".equals(action)) {
            String from = intent.getStringExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.FROM_URI");
            if (from != null && from.length() > 0 && service.cache.containsItem(from)) {
                service.cache.setStatus(from, DownloadStatus.ERROR);
                String message = intent.getStringExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.ERROR_MESSAGE");
                // A non-empty message goes out in the FILE extra through broadcastErrorFile.
                // Otherwise the plain error with an empty FILE is sent.
                if (message != null && message.length() > 0) {
                    service.broadcastErrorFile(message);
                } else {
                    service.broadcastError();
                }
            }
        }
    }
}
