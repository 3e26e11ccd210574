package com.dranonor.kissass.lanbyaa.mp3.coran;

/**
 * Takes an info task's result to the activity's track info fields, where the item's own values
 * fill what the source lacks, and swaps the progress dialog (3) for the info dialog (2).
 */
public class InfoResultListener {
	private final Audio65216 activity;
	private final AudioItem item;

	public InfoResultListener(Audio65216 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * @param info title, artist, album, year and shoutcast text, each may be null
	 */
	@SuppressWarnings("deprecation")
	void onResult(String[] info) {
		activity.trackTitle = or(info[0], item.getTitle());
		activity.trackArtist = or(info[1], item.getArtist());
		activity.trackAlbum = or(info[2], item.getAlbum());
		activity.trackYear = or(info[3], item.getYear());
		activity.trackShoutcast = info[4];
		activity.trackDescription = item.getDescription();
		// A new dialog starts at the top
		activity.trackInfoScrollY = 0;
		activity.infoTask = null;
		activity.pendingInfoItem = null;
		activity.showingTrackInfo = true;
		activity.removeDialog(3);
		activity.showDialog(2);
	}

	private static String or(String value, String fallback) {
		return value != null && value.length() > 0 ? value : fallback;
	}
}
