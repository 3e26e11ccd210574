/*
 * OFF stops after the last track; ONE_TRACK repeats the current one.
 */
package com.dranonor.kissass.lanbyaa.mp3.coran;

public enum RepeatMode {
	OFF, ONE_TRACK, ALL_TRACKS
}
