/*
 * Always reports STREAM; the context is not consulted.
 */
package com.dranonor.kissass.lanbyaa.mp3.coran;

import android.content.Context;

public class PodcastPreferences {
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
