/*
 * Applies playlist manager broadcasts to the activity. A loaded or expanded playlist is taken from
 * the manager's static holder, given the stored repeat and shuffle modes, synced with the bound
 * audio service and shown in the list. A failed load triggers expansion.
 */
package com.dranonor.kissass.lanbyaa.mp3.coran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio65216 activity;

	public PlaylistManagerReceiver(Audio65216 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if("com.dranonor.kissass.lanbyaa.mp3.coran.Audio65216.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before the activity's playlist is replaced: true when the service has no
			// playlist or holds the one being replaced.
			boolean forceStart = false;
			if(activity.audioService != null) {
				Playlist servicePlaylist = activity.audioService.getPlaylist();
				if(servicePlaylist == null || servicePlaylist.isSameAs(activity.playlist)) {
					forceStart = true;
				}
			}

			RepeatMode repeatMode = activity.getRepeatMode();
			ShuffleMode shuffleMode = activity.getShuffleMode();

			Playlist managerPlaylist = Audio65216_PlaylistManager.getCurrentPlaylist();
			if(managerPlaylist != null) {
				activity.playlist = managerPlaylist;

				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);

				activity.syncPlaylist(activity.playlist);
				activity.updateList(activity.getListView());
				activity.updateIndicators();
				// Writes the loaded playlist straight back so the saved file matches the modes
				// just applied.
				activity.savePlaylistRequest();

				if(forceStart) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.prepare();
				}

				activity.updateSeekBar();

				// A paused list still gets its progress ticker started.
				if(activity.audioService != null && activity.isListPlaying()
						&& activity.audioService.getPlayerState() == PlaybackState.Paused)
					activity.startProgress();
			}
		} else if("com.dranonor.kissass.lanbyaa.mp3.coran.Audio65216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			activity.expandPlaylist();
		} else if("com.dranonor.kissass.lanbyaa.mp3.coran.Audio65216.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			boolean forceStart = false;
			if(activity.audioService != null) {
				Playlist servicePlaylist = activity.audioService.getPlaylist();
				if(servicePlaylist == null || servicePlaylist.isSameAs(activity.playlist)) {
					forceStart = true;
				}
			}

			RepeatMode repeatMode = activity.getRepeatMode();
			ShuffleMode shuffleMode = activity.getShuffleMode();

			Playlist managerPlaylist = Audio65216_PlaylistManager.getCurrentPlaylist();
			if(managerPlaylist != null) {
				activity.playlist = managerPlaylist;

				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);
				activity.syncPlaylist(activity.playlist);

				activity.updateList(activity.getListView());
				activity.updateIndicators();

				if(forceStart) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.prepare();
				}
			}
			// Runs even when the manager holds no playlist, so the spinner never stays up after an
			// expansion.
			activity.hideRefresh(); // Expansion is done
		} else if("com.dranonor.kissass.lanbyaa.mp3.coran.Audio65216.PlaylistManager.broadcast.ERROR"
				.equals(action)) {
			String statusString = intent.getStringExtra("com.dranonor.kissass.lanbyaa.mp3.coran.PlaylistManager.extra.STATUS");
			if(statusString != null) {
				// valueOf throws on a status name it does not know; only ERROR_EXPANDING has an
				// effect.
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				switch(status) {
					case ERROR_EXPANDING:
						activity.hideRefresh();
						break;
					default:
						break;
				}
			}
		}
	}
}
