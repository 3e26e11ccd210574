/*
 * Holds one track's URL, display text and source, and carries it between components as a
 * Parcelable. The constructor resolves a null or AUTOMATIC source from the URL, and isAsset,
 * isDownloadable and showsUrl branch on the result.
 */
package com.dranonor.kissass.lanbyaa.mp3.coran;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An ASSET url is a file name inside the playlist's assets folder.
 */
public class AudioItem implements Parcelable {
	final String url;
	String title;
	String description;
	String artist;
	String album;
	String year;
	PlaylistSource source;

	public AudioItem(String url, String title, String description, PlaylistSource source) {
		this.url = url;
		this.title = title;
		this.description = description;
		// The constructor always leaves a concrete source, never null or AUTOMATIC.
		this.source = resolve(url, source);
	}

	/**
	 * AUTOMATIC is told from the URL: http(s) is a remote stream, an absolute path or file: URL a
	 * file, anything else an asset.
	 */
	static PlaylistSource resolve(String url, PlaylistSource source) {
		if (source != null && source != PlaylistSource.AUTOMATIC)
			return source;
		if (url != null && (url.startsWith("http://") || url.startsWith("https://")))
			return PlaylistSource.STREAM;
		if (url != null && (url.startsWith("/") || url.startsWith("file:")))
			return PlaylistSource.FILE;
		return PlaylistSource.ASSET;
	}

	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		// Only URLs are compared, so two items with the same URL and different titles count as one
		// track, and a null URL never matches.
		return a != null && b != null && a.url != null && a.url.equals(b.url);
	}

	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getYear() {
		return year;
	}

	public PlaylistSource getSource() {
		return source;
	}

	public boolean isAsset() {
		return source == PlaylistSource.ASSET;
	}

	public boolean isDownloadable() {
		return source == PlaylistSource.STREAM;
	}

	public boolean showsUrl() {
		return source == PlaylistSource.STREAM || source == PlaylistSource.LIVE;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		// The source is written by enum name, and the reader below rebuilds it with valueOf.
		dest.writeString(source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The constructor gets a null source and resolves one from the URL, which is then
			// overwritten by the parceled name. Reads follow writeToParcel's order exactly.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.source = PlaylistSource.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
