/*
 * Reads track metadata from a slice of an asset on the background thread. The retriever is pointed
 * at the descriptor's offset and length, the descriptor is closed, and read(retriever) builds the
 * result.
 */
package com.dranonor.kissass.lanbyaa.mp3.coran;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

public class AssetInfoTask extends InfoTask<AssetFileDescriptor> {
	public AssetInfoTask(InfoResultListener listener) {
		super(listener);
	}

	@Override
	protected String[] doInBackground(AssetFileDescriptor... afd) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd[0].getFileDescriptor(), afd[0].getStartOffset(),
					afd[0].getLength());
		} catch (RuntimeException e) {
			// read() then finds nothing
		} finally {
			// The descriptor is closed whether or not setDataSource succeeded, and only the first
			// vararg is ever used.
			try {
				afd[0].close();
			} catch (IOException e) {
			}
		}
		return read(retriever);
	}
}
