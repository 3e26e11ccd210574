/*
 * Passes each cache status change for a URI on to the receiver's service, which broadcasts it to
 * listeners.
 */
package com.dranonor.kissass.lanbyaa.mp3.coran;

public class LoaderCacheListener implements CacheListener {

    private final AudioCacheLoaderReceiver receiver;

    public LoaderCacheListener(final AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onStatusChanged(final String uri, final DownloadStatus status) {
        receiver.service.broadcastStatusChange(uri, status);
    }
}
