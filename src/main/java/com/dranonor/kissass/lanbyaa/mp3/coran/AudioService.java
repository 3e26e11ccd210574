package com.dranonor.kissass.lanbyaa.mp3.coran;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer and broadcasts its state, title, seek
 * position and errors for Audio65216.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
	private static final String PREFIX = "com.dranonor.kissass.lanbyaa.mp3.coran.";
	private static final String ACTION = PREFIX + "audio.action.";
	private Playlist playlist;
	private MediaPlayer player;
	/**
	 * The track loaded into player, prepared once onPrepared has run.
	 */
	private AudioItem item;
	private boolean prepared;
	private boolean autoplay;
	private PlaybackState state = PlaybackState.Stopped;

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getPrevAction() {
		return ACTION + "PREV";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Starts nothing. A stopped player holding another track than the playlist's current one is
	 * released.
	 */
	public void prepare() {
		if(state == PlaybackState.Stopped && playlist != null
				&& !AudioItem.isSameTrack(item, playlist.getCurrentItem()))
			release();
	}

	/**
	 * Whether the track being prepared starts once ready. Playing a track sets it.
	 */
	public void setAutoplay(boolean autoplay) {
		this.autoplay = autoplay;
	}

	public String getTrackTitle() {
		if(item == null)
			return getString(R.string.no_track);

		String title = item.getTitle();
		return title != null && title.length() > 0 ? title : item.getUrl();
	}

	public AudioItem getCurrentItem() {
		return item;
	}

	public PlaybackState getPlayerState() {
		return state;
	}

	public boolean isActive() {
		return state == PlaybackState.Preparing || state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean hasTrack() {
		return prepared || state == PlaybackState.Paused;
	}

	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position) {
		if(prepared)
			player.seekTo(position);
	}

	public void setRepeatMode(RepeatMode mode) {
		if(playlist != null)
			playlist.setRepeatMode(mode);
	}

	public RepeatMode getRepeatMode() {
		return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
	}

	public ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.getShuffleMode() : ShuffleMode.SEQUENTIAL;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	/**
	 * PLAY takes the TRACK_INDEX extra, else the playlist's current index; the track already
	 * loaded resumes. START (the bind action) and unknown actions do nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if(playlist != null) {
			if(getPlayAction().equals(action)) {
				int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", playlist.getCurrentIndex());
				play(index < 0 ? 0 : index);
			} else if(getPauseAction().equals(action)) {
				if(isActive()) {
					autoplay = false;
					if(prepared)
						player.pause();
					setState(PlaybackState.Paused);
				}
			} else if(getStopAction().equals(action))
				stop();
			else if(getNextAction().equals(action))
				skip(playlist.advance(AdvanceMode.MANUAL));
			else if(getPrevAction().equals(action))
				skip(playlist.previous());
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		if(autoplay)
			start();
		else
			setState(PlaybackState.Paused);
	}

	/**
	 * The playlist picks the next track by its repeat and shuffle modes; -1 stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		int index = playlist.advance(AdvanceMode.AUTOMATIC);
		if(index == -1)
			stop();
		else
			play(index);
	}

	/**
	 * Stopped is sent before ERROR, so the receiver's stop handling does not blank the message.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Intent intent = new Intent(PREFIX + "broadcast.ERROR");
		intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play, getTrackTitle()));
		release();
		setState(PlaybackState.Stopped);
		send(intent);
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
		intent.putExtra(PREFIX + "extra.SEEK_POSITION", mp.getCurrentPosition());
		send(intent);
	}

	private void play(int index) {
		AudioItem next = playlist.getItem(index);
		if(next == null)
			return;

		playlist.setCurrentIndex(index);
		autoplay = true;
		if(player != null && AudioItem.isSameTrack(item, next)) {
			if(prepared)
				start();
			else
				setState(PlaybackState.Preparing);
			return;
		}

		release();
		item = next;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		setState(PlaybackState.Preparing);
		try {
			String url = next.getUrl();
			if(next.isAsset()) {
				String folder = playlist.getFolder();
				if(folder != null && folder.length() > 0)
					url = folder + "/" + url;

				AssetFileDescriptor afd = getAssets().openFd(url);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else
				player.setDataSource(url);

			player.prepareAsync();
		} catch(IOException ex) {
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	/**
	 * While stopped, next and previous only move the current track; the state is sent again so
	 * the list redraws.
	 */
	private void skip(int index) {
		if(state == PlaybackState.Stopped)
			setState(state);
		else
			play(index);
	}

	private void start() {
		player.start();
		setState(PlaybackState.Playing);
		Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getTrackTitle());
		send(intent);
	}

	/**
	 * A prepared track stays loaded, back at 0; one still preparing is dropped.
	 */
	private void stop() {
		if(prepared) {
			if(player.isPlaying())
				player.pause();
			player.seekTo(0);
		} else
			release();
		setState(PlaybackState.Stopped);
	}

	private void release() {
		if(player != null)
			player.release();
		player = null;
		item = null;
		prepared = false;
	}

	private void setState(PlaybackState state) {
		this.state = state;
		playlist.setState(state);
		Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
		intent.putExtra(PREFIX + "extra.STATE", state.name());
		intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
		send(intent);
	}

	private void send(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}
}
