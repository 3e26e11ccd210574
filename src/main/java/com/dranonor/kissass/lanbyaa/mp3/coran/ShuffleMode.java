/*
 * The two play orders: list order or shuffled.
 */
package com.dranonor.kissass.lanbyaa.mp3.coran;

public enum ShuffleMode {
	SEQUENTIAL, SHUFFLE
}
