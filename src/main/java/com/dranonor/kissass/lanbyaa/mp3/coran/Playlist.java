package com.dranonor.kissass.lanbyaa.mp3.coran;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named list of tracks with a current index, a play order (shuffled or not) and a repeat mode.
 * The id is the assets folder that holds the playlist's asset tracks. The player state is kept
 * for the class, not for one playlist.
 */
public class Playlist {
	private static PlaybackState state = PlaybackState.Stopped;

	String id;
	String name;
	String title;
	String description;
	String image;
	String owner;
	final List<AudioItem> tracks;
	int currentIndex = -1;
	private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * order.get(k) is the track played k-th; the identity while SEQUENTIAL.
	 */
	private final List<Integer> order = new ArrayList<Integer>();

	Playlist(String id, String name, String owner, List<AudioItem> tracks) {
		this.id = id;
		this.name = name;
		this.owner = owner;
		this.tracks = tracks;
		for (int i = 0; i < tracks.size(); i++)
			order.add(i);
	}

	/**
	 * The playlist that the store has loaded.
	 */
	public Playlist(PlaylistStore store, Context context) {
		this(store.playlist.id, store.playlist.name, store.playlist.owner, store.playlist.tracks);
		title = store.playlist.title;
		description = store.playlist.description;
		image = store.playlist.image;
		currentIndex = store.playlist.currentIndex;
	}

	public static boolean isExpandable(Context context) {
		return context.getResources().getStringArray(R.array.Audio65216_track_files).length > 0;
	}

	public static void clearState() {
		state = PlaybackState.Stopped;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getImage() {
		return image;
	}

	public String getFolder() {
		return id;
	}

	public List<AudioItem> getTracks() {
		return tracks;
	}

	public int size() {
		return tracks.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < tracks.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	public String getUrl(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.getUrl();
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < tracks.size(); i++)
			if (AudioItem.isSameTrack(tracks.get(i), item))
				return i;
		return -1;
	}

	public int indexOf(String url) {
		for (int i = 0; i < tracks.size(); i++)
			if (tracks.get(i).getUrl() != null && tracks.get(i).getUrl().equals(url))
				return i;
		return -1;
	}

	public boolean isCurrent(int index) {
		return index != -1 && index == currentIndex;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		if (isValidIndex(index))
			currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Steps back in play order, from the first to the last.
	 */
	public int previous() {
		if (tracks.isEmpty())
			return -1;
		int k = order.indexOf(currentIndex);
		currentIndex = order.get((k <= 0 ? order.size() : k) - 1);
		return currentIndex;
	}

	/**
	 * Steps on in play order. At a track's end (AUTOMATIC) ONE_TRACK keeps the track, and past the
	 * last one OFF gives -1 and leaves the index; otherwise the order starts again.
	 */
	public int advance(AdvanceMode mode) {
		if (tracks.isEmpty())
			return -1;
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return currentIndex;
		int k = order.indexOf(currentIndex) + 1;
		if (k >= order.size()) {
			if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF)
				return -1;
			k = 0;
		}
		currentIndex = order.get(k);
		return currentIndex;
	}

	/**
	 * A new random order that starts at the current track, so every other track plays once before
	 * any repeats.
	 */
	public void reshuffle() {
		Collections.shuffle(order);
		if (order.remove((Integer) currentIndex))
			order.add(0, currentIndex);
	}

	public ShuffleMode getShuffleMode() {
		return shuffleMode;
	}

	public void setShuffleMode(ShuffleMode mode) {
		if (mode == shuffleMode)
			return;
		shuffleMode = mode;
		if (mode == ShuffleMode.SHUFFLE)
			reshuffle();
		else
			Collections.sort(order);
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
	}

	public void setState(PlaybackState playbackState) {
		state = playbackState;
	}

	public PlaybackState getPlayerState() {
		return state;
	}

	/**
	 * The same playlist: same id and owner.
	 */
	public boolean isSameAs(Playlist other) {
		return other != null && equal(id, other.id) && equal(owner, other.owner);
	}

	/**
	 * The same playlist with the same tracks in the same order.
	 */
	public boolean matches(Playlist other) {
		if (!isSameAs(other) || other.tracks.size() != tracks.size())
			return false;
		for (int i = 0; i < tracks.size(); i++)
			if (!AudioItem.isSameTrack(tracks.get(i), other.tracks.get(i)))
				return false;
		return true;
	}

	/**
	 * Holds every track of the other playlist.
	 */
	public boolean contains(Playlist other) {
		if (other == null)
			return false;
		for (AudioItem item : other.tracks)
			if (indexOf(item) == -1)
				return false;
		return true;
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
