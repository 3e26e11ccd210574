package com.dranonor.kissass.lanbyaa.mp3.coran;

/**
 * The download cache: one item per remote URI, holding the local file, the saved position and
 * the download status.
 */
public interface AudioCacheStore {

    CacheItem getItem(String uri);

    String getCachePath();

    void setListener(CacheListener listener);

    void setItemPosition(String uri, int position);

    void setItemStatusPosition(String uri, int position, DownloadStatus status);

    void setStatus(String uri, DownloadStatus status);

    void setItemPath(String uri, String path);

    void setItemCached(String uri, boolean cached);

    boolean containsItem(String uri);

    boolean isCached(String uri);

    DownloadStatus getStatus(String uri);

    String getFilePath(String uri);

    String getItemTitle(String uri);

    String createFilePath(String uri);
}
