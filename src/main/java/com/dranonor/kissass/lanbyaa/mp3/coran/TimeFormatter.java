package com.dranonor.kissass.lanbyaa.mp3.coran;

public class TimeFormatter {
	/**
	 * "m:ss" below an hour, "h:mm:ss" from an hour: 65000 gives "1:05".
	 */
	public static String format(int ms) {
		int s = ms / 1000;
		int h = s / 3600;
		int m = s / 60 % 60;
		s %= 60;
		String rest = (s < 10 ? ":0" : ":") + s;
		if(h > 0)
			return h + (m < 10 ? ":0" : ":") + m + rest;
		return m + rest;
	}
}
