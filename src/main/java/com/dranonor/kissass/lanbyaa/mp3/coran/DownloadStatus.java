/*
 * Per-item download states; CacheItem starts at NONE, and cache files store states by name.
 */
package com.dranonor.kissass.lanbyaa.mp3.coran;

public enum DownloadStatus {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
}
