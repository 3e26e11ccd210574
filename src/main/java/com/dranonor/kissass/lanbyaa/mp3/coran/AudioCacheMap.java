/*
 * Keeps per-URI cache entries in a HashMap and exposes them through AudioCacheStore. Setters go
 * through item(), which creates an entry on first write. Getters go through getItem(), which hands
 * back a fresh default entry without storing it, so reads never grow the map. Only setStatus
 * notifies the listener. The stream format (write/read) and the parcel format
 * (writeToParcel/CREATOR) use the same field order, and each reader must mirror its writer
 * exactly.
 */
package com.dranonor.kissass.lanbyaa.mp3.coran;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The download cache as a map from URI to CacheItem. It travels in intents as a Parcelable and
 * is stored in the app's files by AudioCacheSaver (write) and AudioCacheLoader (read).
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /**
     * There is one shared instance, and it stays empty only as long as no setter is called on it.
     */
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * There is at most one listener: setting another replaces it, and null turns notifications
     * off.
     */
    private CacheListener listener;

    // The item for the URI, added if the map does not hold it yet.
    private CacheItem item(final String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(final String uri) {
        CacheItem item = items.get(uri);
        // The default returned for an unknown URI is not stored, so changing its fields does not
        // change the map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCachePath() {
        // The path is built from the external storage directory on each call, and createFilePath
        // places every cache file under it.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.dranonor.kissass.lanbyaa.mp3.coran/cache").getPath();
    }

    @Override
    public void setListener(final CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setItemPosition(final String uri, final int position) {
        item(uri).position = position;
    }

    @Override
    public void setItemStatusPosition(final String uri, final int position, final DownloadStatus status) {
        item(uri).position = position;
        // The position is written before setStatus notifies, so a listener that reads the item
        // back sees the new position.
        setStatus(uri, status);
    }

    @Override
    public void setStatus(final String uri, final DownloadStatus status) {
        item(uri).status = status;
        // Only status changes notify; changes to path, position and the cached flag are silent.
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public void setItemPath(final String uri, final String path) {
        item(uri).path = path;
    }

    @Override
    public void setItemCached(final String uri, final boolean cached) {
        item(uri).cached = cached;
    }

    @Override
    public boolean containsItem(final String uri) {
        // This is true only for URIs that a setter or read has touched, because getItem never adds
        // one.
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(final String uri) {
        return getItem(uri).cached;
    }

    @Override
    public DownloadStatus getStatus(final String uri) {
        return getItem(uri).status;
    }

    @Override
    public String getFilePath(final String uri) {
        return getItem(uri).path;
    }

    @Override
    public String getItemTitle(final String uri) {
        return getItem(uri).title;
    }

    // The hash keeps two URIs that end in the same name apart.
    @Override
    public String createFilePath(final String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        String hash = Integer.toHexString(uri.hashCode());
        return new File(getCachePath(), name == null ? hash : hash + "_" + name).getPath();
    }

    // File format: the item count, then per item its URI, path, title, position, status name, cached.
    final void write(final DataOutputStream out) throws IOException {
        // The count is written first so read knows how many records follow. writeUTF rejects null,
        // which is why CacheItem defaults path and title to an empty string.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeUTF(item.title);
            out.writeInt(item.position);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.cached);
        }
    }

    // Throws IllegalArgumentException for an unknown status name.
    static AudioCacheMap read(final DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less yields an empty map. A URI repeated in the file reuses its
        // entry, so the later record wins.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.item(in.readUTF());
            item.path = in.readUTF();
            item.title = in.readUTF();
            item.position = in.readInt();
            item.status = DownloadStatus.valueOf(in.readUTF());
            item.cached = in.readBoolean();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Mirrors write with Parcel types; the cached flag is sent as 1 or 0 and read back as
        // non-zero.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            dest.writeString(item.title);
            dest.writeInt(item.position);
            dest.writeString(item.status.name());
            dest.writeInt(item.cached ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Fields are read in exactly the order writeToParcel wrote them, so a change to one
            // side must be made to the other.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readString());
                item.path = in.readString();
                item.title = in.readString();
                item.position = in.readInt();
                item.status = DownloadStatus.valueOf(in.readString());
                item.cached = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };
}
