package com.dranonor.kissass.lanbyaa.mp3.coran;

import android.graphics.BitmapFactory;

public class BitmapSampler {
	/**
	 * The largest power of two that keeps both sides of the decoded bounds at least the requested
	 * size.
	 */
	static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int size = 1;
		while (options.outWidth / (size * 2) >= reqWidth && options.outHeight / (size * 2) >= reqHeight)
			size *= 2;
		return size;
	}
}
