package com.dranonor.kissass.lanbyaa.mp3.coran;

/**
 * Where a track comes from. AUTOMATIC means "tell from the URL" (see AudioItem).
 */
public enum PlaylistSource {
	AUTOMATIC, ASSET, FILE, STREAM, LIVE;

	public boolean isLive() {
		return this == LIVE;
	}
}
