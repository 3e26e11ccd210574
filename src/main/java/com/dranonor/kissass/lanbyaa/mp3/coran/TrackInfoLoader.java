package com.dranonor.kissass.lanbyaa.mp3.coran;

/**
 * The type of the activity's infoLoader field, which only gets cancelled.
 */
public interface TrackInfoLoader {
	boolean cancel(boolean mayInterruptIfRunning);
}
