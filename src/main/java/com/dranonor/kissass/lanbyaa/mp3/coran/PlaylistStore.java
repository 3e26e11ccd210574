/*
 * Turns a Playlist into one JSON object holding id, name, owner, title, description, image,
 * current index, timestamp and a tracks array. Each track in that array has url, title,
 * description, artist, album, year and source name. write stamps the current time and emits this
 * shape, and load reads the whole file into memory, parses the same shape and replaces playlist
 * and timestamp. Null fields are dropped by put and come back as null through optString's null
 * default.
 */
package com.dranonor.kissass.lanbyaa.mp3.coran;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes a playlist as JSON in the app's files, with the time it was written.
 */
public class PlaylistStore {
	/**
	 * Volatile, so a cancel set from another thread is seen here.
	 */
	volatile TaskState state = TaskState.PENDING;
	/**
	 * Milliseconds since the epoch, set by the last write or read by load.
	 */
	long timestamp;
	Playlist playlist;

	public PlaylistStore() {
	}

	public PlaylistStore(Playlist playlist) {
		this.playlist = playlist;
	}

	boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	/**
	 * A missing file throws FileNotFoundException; a damaged one IOException with state ERROR.
	 */
	void load(Context context, String fileName) throws IOException {
		state = TaskState.RUNNING;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = context.openFileInput(fileName);
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;)
				bytes.write(buffer, 0, n);
		} finally {
			in.close();
		}

		try {
			// Decoded as UTF-8, matching the bytes write produces.
			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			JSONArray items = json.getJSONArray("tracks");
			List<AudioItem> tracks = new ArrayList<AudioItem>();
			for (int i = 0; i < items.length(); i++) {
				JSONObject t = items.getJSONObject(i);
				// A missing url or source throws JSONException, while a source name that is not a
				// PlaylistSource constant makes valueOf throw IllegalArgumentException, which
				// leaves load unwrapped.
				AudioItem item = new AudioItem(t.getString("url"), t.optString("title", null),
						t.optString("description", null), PlaylistSource.valueOf(t.getString("source")));
				item.artist = t.optString("artist", null);
				item.album = t.optString("album", null);
				item.year = t.optString("year", null);
				tracks.add(item);
			}
			playlist = new Playlist(json.getString("id"), json.optString("name", null), json.optString("owner", null), tracks);
			playlist.title = json.optString("title", null);
			playlist.description = json.optString("description", null);
			playlist.image = json.optString("image", null);
			// A missing current gives -1, no track selected.
			playlist.currentIndex = json.optInt("current", -1);
			timestamp = json.getLong("timestamp");
		} catch (JSONException e) {
			// Marks the failure, then rethrows it wrapped in IOException, the only checked type
			// load declares.
			state = TaskState.ERROR;
			throw new IOException(e);
		}
		// A cancel set during the load is kept rather than overwritten with DONE.
		if (state == TaskState.RUNNING)
			state = TaskState.DONE;
	}

	void write(DataOutputStream out) throws IOException {
		// The stamp is taken before serializing and stays even if serializing fails.
		timestamp = System.currentTimeMillis();
		try {
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.getTracks())
				items.put(new JSONObject().put("url", item.url).put("title", item.title)
						.put("description", item.description).put("artist", item.artist).put("album", item.album)
						.put("year", item.year).put("source", item.source.name()));
			JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
					.put("owner", playlist.owner).put("title", playlist.title).put("description", playlist.description)
					.put("image", playlist.image).put("current", playlist.currentIndex).put("timestamp", timestamp)
					.put("tracks", items);
			// Plain UTF-8 bytes with no length prefix, matching load, which reads until end of
			// stream.
			out.write(json.toString().getBytes("UTF-8"));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
