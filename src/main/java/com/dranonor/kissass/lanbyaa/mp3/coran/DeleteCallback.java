/*
 * Finishes a cache file deletion for AudioCacheService. A failure is reported as an error for the
 * path; a success marks the URI uncached and READY before announcing the deletion.
 */
package com.dranonor.kissass.lanbyaa.mp3.coran;

public class DeleteCallback {

    private final AudioCacheService service;
    private final String uri;
    private final String path;

    public DeleteCallback(final AudioCacheService service, final String uri, final String path) {
        this.service = service;
        this.uri = uri;
        this.path = path;
    }

    final void onDeleted(final boolean deleted) {
        if (!deleted) {
            service.broadcastErrorWithMessage(path, "Could not delete " + path);
            return;
        }
        service.setItemCached(uri, false);
        service.setStatus(uri, DownloadStatus.READY);
        service.broadcastDeleted(uri, path);
    }
}
