/*
 * Turns AudioService broadcasts into UI updates on Audio65216. STATE_CHANGED drives the play/pause
 * button, progress and seek bar by state; POSITION_CHANGED moves the seek bar and time;
 * NOW_PLAYING_TEXT_CHANGED and ERROR set the title. It reads activity fields directly and may
 * query the bound audioService, which can be null.
 */
package com.dranonor.kissass.lanbyaa.mp3.coran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Ignores every broadcast unless the service plays this activity's list. Only STATE_CHANGED
 * redraws the list.
 */
public class AudioServiceReceiver extends BroadcastReceiver {
	final Audio65216 activity;

	public AudioServiceReceiver(Audio65216 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(activity.isListPlaying()) {
			boolean updateList = false;

			if("com.dranonor.kissass.lanbyaa.mp3.coran.broadcast.STATE_CHANGED".equals(action)) {
				updateList = true;
				String stateStr = intent.getStringExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.STATE");

				// valueOf throws if the state extra is missing or names no PlaybackState.
				PlaybackState state = PlaybackState.valueOf(stateStr);
				switch(state) {
					// A new track is loading: the title comes from the service if it is bound, and
					// the seek bar and time restart at zero.
					case Preparing:
						if(activity.audioService != null) {
							String title = activity.audioService.getTrackTitle();
							activity.setTrackTitle(title);
						}

						activity.updatePlayPause(true);
						activity.resetProgress();

						if(activity.seekBar != null)
							activity.seekBar.setProgress(0);
						activity.setCurrentTime("0:00");
						break;

					case Playing:
						activity.updateSeekBar();
						activity.updatePlayPause(true);
						activity.resetProgress();
						break;

					case Paused:
						activity.updatePlayPause(false);
						activity.startProgress();
						break;

					case Stopped:
						activity.resetSeekBar();
						activity.updatePlayPause(false);
						activity.resetProgress();
						// The title is blanked on stop unless it already shows the no_track
						// placeholder.
						if(activity.statusText != null
								&& !activity.statusText.equals(activity.getString(R.string.no_track)))
							activity.setTrackTitle("");
						break;

					default:
						break;
				}
			} else if("com.dranonor.kissass.lanbyaa.mp3.coran.broadcast.POSITION_CHANGED".equals(action)) {
				if(activity.seekBar != null) {
					// The position is MediaPlayer milliseconds from onSeekComplete, used both as
					// seek bar progress and for the time text; a missing extra falls back to 0.
					int pos = intent.getIntExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.SEEK_POSITION",
							0);
					activity.seekBar.setProgress(pos);
					activity.setCurrentTime(TimeFormatter.format(pos));
				}
			} else if("com.dranonor.kissass.lanbyaa.mp3.coran.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String info = intent
						.getStringExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.NOW_PLAYING_TEXT");
				// An empty text shows the placeholder. While the service is stopped, a
				// non-placeholder title is blanked instead of replaced.
				if(info == null || info.length() == 0)
					info = activity.getString(R.string.no_track);
				else if(activity.audioService != null) {
					// The service's state is read directly because this broadcast carries only
					// text.
					PlaybackState servicePlayerState = activity.audioService.getPlayerState();
					if(servicePlayerState == PlaybackState.Stopped && activity.statusText != null
							&& !activity.statusText.equals(activity.getString(R.string.no_track)))
						info = "";
				}

				activity.setTrackTitle(info);
			} else if("com.dranonor.kissass.lanbyaa.mp3.coran.broadcast.ERROR".equals(action)) {
				// The service sends Stopped before ERROR, so a missing message leaves the title as
				// the Stopped handling set it.
				String msg = intent
						.getStringExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.ERROR_MESSAGE");
				if(msg != null) {
					activity.setTrackTitle(msg);
				}
			}

			if(updateList) {
				// The list is redrawn only after a state change, and the cast relies on the
				// activity's list adapter being a BaseAdapter.
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
