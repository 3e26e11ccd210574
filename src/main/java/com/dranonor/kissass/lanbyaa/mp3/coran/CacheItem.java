package com.dranonor.kissass.lanbyaa.mp3.coran;

/**
 * One entry of the download cache: the local file, the saved playback position, and whether
 * the file is cached.
 */
public class CacheItem {

    String path = "";
    String title = "";
    int position;
    DownloadStatus status = DownloadStatus.NONE;
    boolean cached;

    static CacheItem empty() {
        return new CacheItem();
    }
}
