/*
 * Forwards each cache status change to the AudioCacheService it was built with, which broadcasts
 * it; it keeps no other state.
 */
package com.dranonor.kissass.lanbyaa.mp3.coran;

public class ServiceCacheListener implements CacheListener {

    private final AudioCacheService service;

    public ServiceCacheListener(final AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(final String uri, final DownloadStatus status) {
        service.broadcastStatusChange(uri, status);
    }
}
