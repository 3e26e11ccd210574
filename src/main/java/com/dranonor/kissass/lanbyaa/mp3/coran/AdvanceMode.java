package com.dranonor.kissass.lanbyaa.mp3.coran;

/**
 * MANUAL is the user skipping; AUTOMATIC is the end of a track, which honours RepeatMode.ONE_TRACK.
 */
public enum AdvanceMode {
	MANUAL, AUTOMATIC
}
