package com.dranonor.kissass.lanbyaa.mp3.coran;

import android.content.Context;

public class ThemeHelper {
	/**
	 * The style of a screen: with one theme, the screen's own name.
	 */
	String getStyle(Context context, String name) {
		return name;
	}
}
