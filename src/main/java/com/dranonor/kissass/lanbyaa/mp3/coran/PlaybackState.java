/*
 * Player states; Playlist keeps one static value, Stopped by default.
 */
package com.dranonor.kissass.lanbyaa.mp3.coran;

public enum PlaybackState {
	Preparing, Playing, Paused, Stopped
}
