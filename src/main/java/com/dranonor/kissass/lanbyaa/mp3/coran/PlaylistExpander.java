package com.dranonor.kissass.lanbyaa.mp3.coran;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a playlist in one of two forms. Named by an assets folder, its tracks are the audio files
 * in that folder. Given an id and a name, it starts from setTracks and addTracks merges the track
 * resource arrays into it.
 */
public class PlaylistExpander {
	private Context context;
	private String folder;
	private String name;
	private String owner;
	private String title;
	private String description;
	private String image;
	private PlaylistSource source = PlaylistSource.AUTOMATIC;
	private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private List<AudioItem> tracks;
	private volatile TaskState state = TaskState.PENDING;

	public PlaylistExpander(Context context) {
		this.context = context;
	}

	public PlaylistExpander(String id, String name) {
		this.folder = id;
		this.name = name;
		this.tracks = new ArrayList<AudioItem>();
	}

	public PlaylistExpander named(String folder) {
		this.folder = folder;
		this.name = folder.substring(folder.lastIndexOf('/') + 1);
		return this;
	}

	public PlaylistExpander context(Context context) {
		this.context = context;
		return this;
	}

	public PlaylistExpander source(PlaylistSource source) {
		this.source = source;
		return this;
	}

	public PlaylistExpander shuffle(ShuffleMode mode) {
		this.shuffleMode = mode;
		return this;
	}

	public PlaylistExpander repeat(RepeatMode mode) {
		this.repeatMode = mode;
		return this;
	}

	public PlaylistExpander owner(String owner) {
		this.owner = owner;
		return this;
	}

	public PlaylistExpander setTracks(List<AudioItem> tracks) {
		this.tracks = new ArrayList<AudioItem>(tracks);
		return this;
	}

	public PlaylistExpander setTitle(String title) {
		this.title = title;
		return this;
	}

	public PlaylistExpander setDescription(String description) {
		this.description = description;
		return this;
	}

	public PlaylistExpander setImage(String image) {
		this.image = image;
		return this;
	}

	/**
	 * A file already in the list takes the arrays' title, description and type in place; any other
	 * file is added. Types are PlaylistSource names.
	 */
	public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		for (int i = 0; i < files.length; i++) {
			AudioItem item = new AudioItem(files[i], titles[i], descriptions[i], PlaylistSource.valueOf(types[i]));
			int index = indexOf(files[i]);
			if (index == -1)
				tracks.add(item);
			else
				tracks.set(index, item);
		}
		return this;
	}

	private int indexOf(String url) {
		for (int i = 0; i < tracks.size(); i++)
			if (url.equals(tracks.get(i).getUrl()))
				return i;
		return -1;
	}

	/**
	 * Null when the assets folder can't be listed or the build was cancelled.
	 */
	public Playlist build() {
		if (state == TaskState.CANCELLED)
			return null;
		state = TaskState.RUNNING;
		if (tracks == null) {
			tracks = new ArrayList<AudioItem>();
			try {
				for (String file : context.getAssets().list(folder))
					if (file.matches("(?i).+\\.(mp3|ogg|wav|m4a|aac|flac)"))
						tracks.add(new AudioItem(file, file.substring(0, file.lastIndexOf('.')), null, source));
			} catch (IOException e) {
				state = TaskState.ERROR;
				return null;
			}
		}
		Playlist playlist = new Playlist(folder, name, owner, tracks);
		playlist.title = title;
		playlist.description = description;
		playlist.image = image;
		playlist.setShuffleMode(shuffleMode);
		playlist.setRepeatMode(repeatMode);
		if (state == TaskState.CANCELLED)
			return null;
		state = TaskState.DONE;
		return playlist;
	}

	public boolean isPending() {
		return state == TaskState.PENDING;
	}

	public boolean isRunning() {
		return state == TaskState.RUNNING;
	}

	public boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	public void cancel() {
		state = TaskState.CANCELLED;
	}
}
