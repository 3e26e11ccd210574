package com.dranonor.kissass.lanbyaa.mp3.coran;

/**
 * One entry of the download cache. value is the saved playback position, flag says the file
 * is cached.
 */
public class CacheItem {

    String path = "";
    String title = "";
    int value;
    DownloadStatus status = DownloadStatus.NONE;
    boolean flag;

    static CacheItem empty() {
        return new CacheItem();
    }
}
