/*
 * Reads a local file's title, artist, album and year off the main thread for the listener.
 */
package com.dranonor.kissass.lanbyaa.mp3.coran;

import android.media.MediaMetadataRetriever;

public class FileInfoTask extends InfoTask<String> {
	public FileInfoTask(InfoResultListener listener) {
		super(listener);
	}

	@Override
	protected String[] doInBackground(String... path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first path is read.
			retriever.setDataSource(path[0]);
		} catch (RuntimeException e) {
			// read() then finds nothing
		}
		return read(retriever);
	}
}
