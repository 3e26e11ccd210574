/*
 * A callback that AudioCacheMap.setStatus calls with the URI and its new download status.
 */
package com.dranonor.kissass.lanbyaa.mp3.coran;

public interface CacheListener {

    void onStatusChanged(String uri, DownloadStatus status);
}
