package com.dranonor.kissass.lanbyaa.mp3.coran;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's info off the main thread. The result is { title, artist, album, year,
 * shoutcast text }, any of them null; the listener gets it unless the task was cancelled.
 */
public abstract class InfoTask<P> extends AsyncTask<P, Void, String[]> {
	private final InfoResultListener listener;

	InfoTask(InfoResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(String[] info) {
		listener.onResult(info);
	}

	/**
	 * Title, artist, album and year of the retriever's source (all null when it cannot be read),
	 * then releases the retriever.
	 */
	static String[] read(MediaMetadataRetriever retriever) {
		String[] info = new String[5];
		try {
			info[0] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			info[1] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info[2] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info[3] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		} catch (RuntimeException e) {
			// No source set: the fields stay empty
		}
		try {
			retriever.release();
		} catch (IOException e) {
		}
		return info;
	}
}
