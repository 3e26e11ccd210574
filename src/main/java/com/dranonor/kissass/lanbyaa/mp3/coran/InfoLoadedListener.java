package com.dranonor.kissass.lanbyaa.mp3.coran;

/**
 * The listener of UrlInfoTask: the stream's text arrives as the shoutcast field and its current
 * title, if any, as the title.
 */
public class InfoLoadedListener extends InfoResultListener {
	public InfoLoadedListener(Audio65216 activity, AudioItem item) {
		super(activity, item);
	}
}
