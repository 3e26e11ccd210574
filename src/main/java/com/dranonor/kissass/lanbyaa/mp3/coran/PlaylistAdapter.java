/*
 * Serves a Playlist to a list view with one row per track. Each row shows the title, or the URL
 * when the title is empty, and the description, hidden when empty. The playlist is held by
 * reference, so setPlaylist just swaps it and asks for a redraw. A null playlist gives an empty
 * list.
 */
package com.dranonor.kissass.lanbyaa.mp3.coran;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Lists a playlist's tracks in playlist order, the current one highlighted.
 */
public class PlaylistAdapter extends BaseAdapter {
	static final int CURRENT_COLOR = 0x8033B5E5;

	private final LayoutInflater inflater;
	private Playlist playlist;

	public PlaylistAdapter(Context context, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public AudioItem getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, not stable per track.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled row when given, so every field below is set each time and no earlier
		// track's text or colour stays.
		View view = convertView != null ? convertView : inflater.inflate(R.layout.audio_list_item, parent, false);
		AudioItem item = getItem(position);
		String title = item.getTitle();
		((TextView) view.findViewById(R.id.item_title)).setText(title == null || title.length() == 0 ? item.getUrl() : title);
		TextView description = (TextView) view.findViewById(R.id.item_description);
		description.setText(item.getDescription());
		description.setVisibility(item.getDescription() == null || item.getDescription().length() == 0 ? View.GONE : View.VISIBLE);
		// Non-current rows are set transparent explicitly because a recycled row may still carry
		// the highlight.
		view.setBackgroundColor(playlist.isCurrent(position) ? CURRENT_COLOR : Color.TRANSPARENT);
		return view;
	}
}
