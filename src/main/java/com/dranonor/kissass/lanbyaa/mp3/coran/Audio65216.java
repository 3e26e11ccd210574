/*
 * Shows a playlist of audio tracks with play, pause, previous, next, shuffle and repeat controls,
 * and binds to AudioService for playback and to AudioCacheService for downloads. In onCreate the
 * playlist is either built at once with PlaylistExpander or requested from
 * Audio65216_PlaylistManager through startService; that manager's broadcasts later install it
 * through syncPlaylist and updateList. Shuffle and repeat modes are stored in a named shared
 * preferences file and pushed to both the local playlist and the service's playlist, while the
 * list scroll position goes to the activity's own preferences. onStart binds the services and
 * registers three receivers, and onStop undoes each of those steps.
 */
package com.dranonor.kissass.lanbyaa.mp3.coran;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio65216 extends SherlockListActivity implements View.OnClickListener {
	private static boolean enableHints = true;
	/**
	 * Each connection object is created once per activity and reused by every bindService and
	 * unbindService call, because Android unbinds by the same connection instance that was bound.
	 */
	private ServiceConnection audioConnection = new AudioServiceConnection(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection(this);
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Kept and reused by showToast, so a new status message replaces the text of the current toast
	 * instead of queuing another one.
	 */
	private Toast statusToast = null;
	private static ThemeHelper themeHelper;
	/**
	 * -1 means not yet read; onCreate fills it from UiHelper.getThemeIndex, and share text and
	 * action bar styling use it.
	 */
	int themeIndex = -1;
	boolean ready;
	/**
	 * True from a bindService request until onStop clears it, so onStart does not issue a second
	 * bind of audioConnection while one is still outstanding.
	 */
	private boolean bindPending = false;
	boolean serviceBound = false;
	boolean shouldRestore = false;
	/**
	 * Records a request to show the refresh spinner made before the options menu created
	 * refreshItem; onCreateOptionsMenu replays it, and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the options menu keeps the refresh item; set when the playlist is
	 * expandable.
	 */
	private boolean needsRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging;
	/**
	 * These capability flags gate both the context menu entries added in onCreateContextMenu and
	 * their handling in onContextItemSelected.
	 */
	private boolean canSetRingtone = true;
	private boolean canSetNotification = true;
	private boolean canSetAlarm = true;
	private boolean canShare = true;
	private boolean showShareItem = true;
	private boolean playlistExpandable;
	private MenuItem refreshItem;
	Playlist playlist;
	/**
	 * Added to list positions to turn them into playlist indexes in onListItemClick,
	 * onCreateContextMenu and onContextItemSelected.
	 */
	private int listOffset;
	String statusText;
	/**
	 * Held from onRestoreInstanceState until onResume applies it to the list view, then cleared so
	 * it is applied only once.
	 */
	private Parcelable listState;
	private PlayerType playerType = PlayerType.STREAM;
	AudioCacheStore cacheStore;
	AudioCacheService cacheService;
	AudioService audioService;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	InfoTask infoTask;
	private TrackInfoLoader infoLoader;
	private View trackInfoView;
	/**
	 * Track whose info the progress dialog (id 3) loads; it is saved under "GettingTrackInfo", so
	 * a recreated activity resumes the load.
	 */
	AudioItem pendingInfoItem;
	/**
	 * When true, the next updateList call with a bound service may start track 0; onCreate resets
	 * it to false.
	 */
	boolean pendingStart;
	private final Handler handler = new Handler();
	TextView timeCurrent;
	private TextView trackTitleView;
	private TextView timeTotal;
	private ImageButton playButton;
	private ImageButton pauseButton;
	SeekBar seekBar;
	private ImageView backgroundImage;
	int trackInfoScrollY;
	private int displayRotation = -1;
	/**
	 * The updater's handler, runnable, interval and running flag are driven by startProgress and
	 * resetProgress.
	 */
	ProgressUpdater progressUpdater = new ProgressUpdater(new ProgressUpdaterCallback(this));
	/**
	 * Posted on the seek bar 1000 ms ahead by updateSeekBar while the service is playing.
	 */
	Runnable progressRunnable = new SeekBarRefresher(this);

	static {
		themeHelper = new ThemeHelper();
	}

	/**
	 * Builds "Title (Artist, Album, Year)" from only the non-empty parts, then appends the URL
	 * when the item shows it. For example, title "T", no artist, album "B" and year "Y" give "T
	 * (B, Y)". An item without a title falls back to its URL, and a null item to an empty string.
	 * The result is always wrapped in the listening_to resource string.
	 */
	private String describeTrack(AudioItem item) {
		String msg = "";

		if (item != null) {
			msg = item.getTitle();

			if (msg != null && msg.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
					msg += " (";

				if (hasArtist) {
					msg += artist;

					if (hasAlbum)
						msg += ", " + album;

					if (hasYear)
						msg += ", " + year;
				} else if (hasAlbum) {
					msg += album;

					if (hasYear)
						msg += ", " + year;
				} else if (hasYear)
					msg += year;

				if (hasArtist || hasAlbum || hasYear)
					msg += ")";

				// The URL is appended after a space even when no artist, album or year was added.
				if (item.showsUrl()) {
					if (msg.length() > 0)
						msg += " ";

					msg += item.getUrl();
				}

			} else {
				// Track has no title
				msg = item.getUrl();

				if (msg == null || msg.length() <= 0)
					msg = "";
				else
					msg = item.getUrl();
			}
		}

		msg = getString(R.string.listening_to, msg);
		return msg;
	}

	/**
	 * Passes the work to SetRingtoneService only after each check passes: external storage is
	 * mounted, a playlist exists, the index is valid, and the item is not a live stream. Every
	 * failure shows a long toast instead. Results come back as broadcasts that SetRingtoneReceiver
	 * listens for.
	 */
	private void setAsRingtone(int location, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(location))
					item = playlist.getItem(location);

				if (item != null) {
					if (item.getSource().isLive()) {
						// getTypeLabel throws for unknown types, but every caller passes one of
						// the three RingtoneManager constants it handles.
						String s = getTypeLabel(type);
						String msg = getString(R.string.unable_to_set_live_stream, s);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					} else {
						// A ringtone needs a device with telephony; notification and alarm sounds
						// are allowed on any device.
						if (isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dranonor.kissass.lanbyaa.mp3.coran.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra("com.dranonor.kissass.lanbyaa.mp3.coran.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							intent.putExtra("com.dranonor.kissass.lanbyaa.mp3.coran.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(intent);
						} else
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			String s = getTypeLabel(type);
			String msg = getString(R.string.unable_to_set_no_external_storage, s);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, which may be no older
	 * than maxAgeMillis (onCreate passes 0 while track info is shown or pending). The outcome
	 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one leads to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.dranonor.kissass.lanbyaa.mp3.coran.Audio65216.PlaylistManager.action.LOAD",
				null, this, Audio65216_PlaylistManager.class);

		String fileName = "Audio65216_playlist.json";
		intent.putExtra("com.dranonor.kissass.lanbyaa.mp3.coran.PlaylistManager.extra.FILENAME",
				fileName);
		intent.putExtra(
				"com.dranonor.kissass.lanbyaa.mp3.coran.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Installs a PlaylistAdapter on first use and otherwise swaps the playlist into the existing
	 * adapter. It then restores the scroll position that saveListPosition wrote, defaulting to row
	 * 0 at offset 0.
	 */
	void updateList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null)
				setListAdapter(new PlaylistAdapter(this, playlist));
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int position = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(position, top);
			}

			// Playback restarts from track 0 when the service is active, or when it is paused on a
			// different playlist. pendingStart is cleared either way, so it acts at most once.
			if (pendingStart && playlist != null && audioService != null) {
				boolean forceStart = false;
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isSame = playlist.isSameAs(servicePlaylist);
				if (audioService.isActive())
					forceStart = true;
				else if (audioService.isPaused() && !isSame)
					forceStart = true;

				if (forceStart)
					playTrack(0);

				pendingStart = false;
			}
		}
	}

	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicator != null)
			switch (mode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			// Any other ShuffleMode value shows the "off" drawable.
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, reshuffling on
	 * SHUFFLE. The service copy is reshuffled only when no local playlist exists or the service
	 * playlist does not contain it. The mode is stored by name under PLAYLIST_MODE, which
	 * getShuffleMode reads back with valueOf.
	 */
	private void setShuffleMode(ShuffleMode mode, final String message) {
		if (playlist != null) {
			playlist.setShuffleMode(mode);
			if (mode == ShuffleMode.SHUFFLE)
				playlist.reshuffle();
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null) {
			servicePlaylist.setShuffleMode(mode);
			if (mode == ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.contains(playlist)
							: true))
				servicePlaylist.reshuffle();
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(
				"com.dranonor.kissass.lanbyaa.mp3.coran.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so an immediate getShuffleMode call already sees
				// the new value.
				editor.commit();
			}
		}

		// Options-menu callers pass null, so only the indicator taps in onClick produce a toast.
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null)
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
	}

	/**
	 * The service gets the repeat mode directly rather than through its playlist, and the mode is
	 * stored by name under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(RepeatMode mode, final String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.setRepeatMode(mode);

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(
				"com.dranonor.kissass.lanbyaa.mp3.coran.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (statusToast == null)
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * The pause button shows only when overrideState is true and this list is the service's
	 * playlist; otherwise the play button shows. Exactly one of the two is visible whenever both
	 * views are found.
	 */
	void updatePlayPause(boolean overrideState) {
		boolean playing = overrideState && isListPlaying();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
	}

	/**
	 * False whenever the cache service is not bound or the URL is null or empty; otherwise it
	 * checks for the file at the path the cache service maps the URL to.
	 */
	boolean isCached(String url) {
		return cacheService != null && url != null && url.length() > 0
				&& new File(cacheService.getFilePath(url)).exists();
	}

	/**
	 * Marks the index as current, hands the playlist to the service, clears autoplay and sends the
	 * play action with TRACK_INDEX. It assumes a list adapter is installed, because
	 * getListAdapter() is dereferenced without a check.
	 */
	void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem item = (AudioItem) getListAdapter().getItem(position);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.prepare();
				audioService.setAutoplay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra(
						"com.dranonor.kissass.lanbyaa.mp3.coran.extra.TRACK_INDEX",
						position);
				startService(intent);

				// Clearing the cached view makes updateSeekBar call setTrackTitle with the
				// service's title, since it does that only while this field is null.
				trackTitleView = null;
				// When not yet bound, the same play intent is used to bind, and the seek bar is
				// refreshed once the connection arrives instead of now.
				if (!serviceBound) {
					bindPending = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else
					updateSeekBar();
			}
		}
	}

	/**
	 * When the service's playlist matches the current one, only the playback state is copied onto
	 * the replacement. When it matches neither the current playlist nor the replacement, the
	 * method returns without handing anything to the service. If the service's playlist is null,
	 * the replacement is set on the service with no state copied.
	 */
	void syncPlaylist(Playlist replacement) {
		if (audioService != null && replacement != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.clearState();
				boolean isSame = servicePlaylist.matches(playlist);
				if (!isSame) {
					isSame = servicePlaylist.isSameAs(replacement);
					if (!isSame)
						return;

					// Re-derives the current index when the service playlist has none, or when its
					// current entry differs from the service's playing item. For example, an item
					// found at position 3 of the replacement makes 3 current; if it is not found
					// by item or by URL, the index stays -1 and nothing is set.
					int current = servicePlaylist.getCurrentIndex();
					if (current == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(current),
							audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							current = replacement.indexOf(item);
							if (current == -1)
								current = replacement.indexOf(item.getUrl());
						} else
							current = -1;
					}

					if (replacement.isValidIndex(current)) {
						replacement.setCurrentIndex(current);
					}
				}

				PlaybackState state = audioService.getPlayerState();
				replacement.setState(state);
			}

			audioService.setPlaylist(replacement);
			audioService.prepare();
		}
	}

	private void setTotalTime(String time) {
		if (timeTotal == null)
			timeTotal = (TextView) findViewById(R.id.time_total);

		if (timeTotal != null)
			timeTotal.setText(time);
	}

	/**
	 * Maps a RingtoneManager type to its user-facing label; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		String label = "";

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return label;
	}

	void setCurrentTime(String time) {
		if (timeCurrent == null)
			timeCurrent = (TextView) findViewById(R.id.time_current);

		if (timeCurrent != null)
			timeCurrent.setText(time);
	}

	/**
	 * statusText is saved under "StatusText", so onCreate can restore the title after recreation.
	 */
	final void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Builds the playlist from the asset folder and stores it as the manager's current playlist
	 * before sending EXPAND. The intent itself carries only resource array ids and the file name.
	 * The spinner stays up until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast calls
	 * hideRefresh. If building fails, it shows a toast and refreshes the list with the existing
	 * playlist.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
				"com.dranonor.kissass.lanbyaa.mp3.coran.Audio65216.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio65216_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		String playlistFolderName = "Audio65216/playlist_477545_520027_65216";
		Playlist expanded = expander.named(playlistFolderName)
				.source(PlaylistSource.AUTOMATIC)
				.shuffle(getShuffleMode())
				.repeat(getRepeatMode())
				.owner(getClass().getName())
				.build();
		if (expanded != null) {
			Audio65216_PlaylistManager.setCurrentPlaylist(expanded);
			intent.putExtra(
					"com.dranonor.kissass.lanbyaa.mp3.coran.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio65216_track_files);
			intent.putExtra(
					"com.dranonor.kissass.lanbyaa.mp3.coran.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio65216_track_titles);
			intent.putExtra(
					"com.dranonor.kissass.lanbyaa.mp3.coran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio65216_track_descriptions);
			intent.putExtra(
					"com.dranonor.kissass.lanbyaa.mp3.coran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio65216_track_types);
			intent.putExtra(
					"com.dranonor.kissass.lanbyaa.mp3.coran.PlaylistManager.extra.FILENAME",
					"Audio65216_playlist.json");
			intent.putExtra(
					"com.dranonor.kissass.lanbyaa.mp3.coran.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(intent);
			showRefresh();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			updateList(getListView());
		}
	}

	/**
	 * The stored preference wins, and OFF is used when the key is missing. valueOf throws
	 * IllegalArgumentException if the stored string is not a RepeatMode name, so only mode.name()
	 * values may be written under REPEAT_MODE.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.dranonor.kissass.lanbyaa.mp3.coran.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String s = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(s);
		}

		// These fallbacks are reached only when no preferences object is returned.
		if (mode == null) {
			if (playlist != null)
				mode = playlist.getRepeatMode();
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Follows the same rules as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	final ShuffleMode getShuffleMode() {
		ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.dranonor.kissass.lanbyaa.mp3.coran.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String s = prefs.getString("PLAYLIST_MODE",
					ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(s);
		}

		if (mode == null) {
			if (playlist != null)
				mode = playlist.getShuffleMode();
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Saves the first visible row and the pixel offset of its top edge. For example, row 12
	 * scrolled up by 30 px stores listIndex 12 and listTop -30, which updateList passes back to
	 * setSelectionFromTop.
	 */
	private void saveListPosition() {
		int position = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", position);
				editor.putInt("listTop", top);

				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState()
							.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * True when the service is bound and holds the same playlist as this activity; it does not
	 * check whether audio is actually playing.
	 */
	final boolean isListPlaying() {
		return (audioService != null && playlist != null && playlist
				.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Cancels any pending progress tick and clears the running flag so that startProgress can post
	 * again. It does nothing until timeCurrent has been found.
	 */
	void resetProgress() {
		if (progressUpdater != null && timeCurrent != null) {
			progressUpdater.handler.removeCallbacks(progressUpdater.runnable);
			progressUpdater.running = false;
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Treated as a phone unless a TelephonyManager exists and reports PHONE_TYPE_NONE.
	 */
	private boolean isPhoneDevice() {
		boolean isPhone = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null
				&& telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			isPhone = false;

		return isPhone;
	}

	/**
	 * Prefers the service's current title, skipping the no_track placeholder, and appends the item
	 * URL when it is shown. Without a service track, it describes the playlist's current item.
	 * When nothing produced text, it falls back to the theme label.
	 */
	private Intent createShareIntent() {
		String text = "";
		if (audioService != null && audioService.hasTrack()) {
			String title = audioService.getTrackTitle();
			if (title != null && title.length() > 0
					&& !title.equals(getString(R.string.no_track)))
				text = getString(R.string.listening_to, title);

			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.showsUrl()) {
				if (text.length() > 0)
					text += " ";

				text += item.getUrl();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			text = describeTrack(playlist.getCurrentItem());
		}

		if (text.length() == 0) {
			String desc = UiHelper.getThemeLabel(this, themeIndex);
			text = getString(R.string.listening_to, desc);
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return intent;
	}

	/**
	 * Without a menu item yet, the request is remembered in startProgressWhenReady for
	 * onCreateOptionsMenu.
	 */
	private void showRefresh() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else
			startProgressWhenReady = true;
	}

	void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	final void hideRefresh() {
		if (refreshItem != null)
			refreshItem.setActionView(null);
		startProgressWhenReady = false;
	}

	/**
	 * Always looks up the seek bar again, because onStop nulls it. The bar is enabled only while
	 * this list is the service's playlist. Its max is the service duration, and a position or
	 * duration of -1 shows as "0:00". Each call re-attaches the SeekListener and, while playing,
	 * posts one refresh one second later.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isListPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						String title = audioService.getTrackTitle();
						setTrackTitle(title);
					}

					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTime(TimeFormatter.format(duration));
					else
						setTotalTime("0:00");

					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekListener(this));

				updatePlayPause(audioService.isPlaying());
			} else
				seekBar.setEnabled(false);
		}
	}

	/**
	 * The playlist reaches the manager through the static setter and only the file name goes in
	 * the intent, so the setter must run before startService.
	 */
	final void savePlaylistRequest() {
		Intent intent = new Intent(
				"com.dranonor.kissass.lanbyaa.mp3.coran.Audio65216.PlaylistManager.action.SAVE",
				null, this, Audio65216_PlaylistManager.class);

		String fileName = "Audio65216_playlist.json";
		intent.putExtra("com.dranonor.kissass.lanbyaa.mp3.coran.PlaylistManager.extra.FILENAME",
				fileName);
		Audio65216_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The running flag prevents a second post while one tick is already scheduled.
	 */
	void startProgress() {
		if (progressUpdater != null)
			if (!progressUpdater.running) {
				progressUpdater.handler.postDelayed(progressUpdater.runnable,
						progressUpdater.intervalMillis);
				progressUpdater.running = true;
			}
	}

	void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Play sends the current index, or 0 without a playlist, along with PLAYER_TYPE 0. Previous
	 * and next go to the service only when this list is its playlist; otherwise they move the
	 * local cursor and refresh the adapter. The shuffle box toggles between two modes, and the
	 * repeat box cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.prepare();

					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					// getCurrentIndex can return -1 (other code here tests for that), and that
					// value is sent unchanged.
					int trackIndex = 0;
					if (playlist != null)
						trackIndex = playlist.getCurrentIndex();
					intent.putExtra(
							"com.dranonor.kissass.lanbyaa.mp3.coran.extra.TRACK_INDEX",
							trackIndex);
					intent.putExtra(
							"com.dranonor.kissass.lanbyaa.mp3.coran.extra.PLAYER_TYPE",
							0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isListPlaying()) {
					Intent intent = new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (isListPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle_box) {
				ShuffleMode mode = getShuffleMode();
				if (mode == ShuffleMode.SEQUENTIAL)
					setShuffleMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The item id holds the raw list position, and listOffset is added to get the playlist index.
	 * The group id selects the action: 1-3 ringtone types, 4 share, 6 track info, 11/12 download
	 * with or without autoplay, 13 delete cached copy, 14/15 play, 16 pause, 17 stop, 18 rewind,
	 * 19 cancel download. An id of -1 or an unknown group falls through to super.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;

		int index = item.getItemId();
		if (index != -1) {
			handled = true;
			index += listOffset;

			int groupId = item.getGroupId();
			Intent intent;
			switch (groupId) {
			case 14:
				playTrack(index);
				break;
			case 15:
				playTrack(index);
				break;
			case 11:
				// Only downloadable, non-live items are fetched. A bound cache service downloads
				// directly; otherwise the service is started with a DOWNLOAD intent carrying the
				// URL and the autoplay flag.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.getSource().isLive())
						if (cacheService != null)
							cacheService.download(audioItem.getUrl(), false,
									true);
						else {
							intent = new Intent(
									"com.dranonor.kissass.lanbyaa.mp3.coran.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.dranonor.kissass.lanbyaa.mp3.coran.extra.FROM_URI",
									audioItem.getUrl());
							intent.putExtra(
									"com.dranonor.kissass.lanbyaa.mp3.coran.extra.AUTOPLAY",
									true);
							startService(intent);
						}
				}

				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.getSource().isLive())
						if (cacheService != null)
							cacheService
									.download(audioItem.getUrl(), false, false);
						else {
							intent = new Intent(
									"com.dranonor.kissass.lanbyaa.mp3.coran.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.dranonor.kissass.lanbyaa.mp3.coran.extra.FROM_URI",
									audioItem.getUrl());
							intent.putExtra(
									"com.dranonor.kissass.lanbyaa.mp3.coran.extra.AUTOPLAY",
									false);
							startService(intent);
						}
				}

				break;
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						String url = audioItem.getUrl();
						cacheService.deleteItem(url);
					}
				}
				break;
			case 16:
				// Pause and stop apply only when the chosen row is the current track of the
				// service's playlist.
				if (audioService != null && playlist != null) {
					boolean isSame = (playlist.isSameAs(audioService
							.getPlaylist()) && playlist.isCurrent(index));
					if (isSame) {
						audioService.prepare();
						audioService.setAutoplay(false);
						intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean isSame = (playlist.isSameAs(audioService
							.getPlaylist()) && playlist.isCurrent(index));
					if (isSame) {
						audioService.prepare();
						audioService.setAutoplay(false);
						intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 19:
				// Without a bound cache service, a DELETE action is sent instead of
				// cancelDownload.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
						if (cacheService != null)
							cacheService.cancelDownload(audioItem.getUrl());
						else {
							intent = new Intent(
									"com.dranonor.kissass.lanbyaa.mp3.coran.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.dranonor.kissass.lanbyaa.mp3.coran.extra.FROM_URI",
									audioItem.getUrl());
							startService(intent);
						}
				}

				break;
			case 1:
				if (canSetRingtone)
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				if (canSetNotification)
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				if (canSetAlarm)
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;

			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						pendingInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;

			case 18:
				// For the playing track, the service seeks to 0 and the cached resume position is
				// reset. For other tracks only the cached position is reset, which needs the cache
				// service. The adapter refreshes only if something changed.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrent(index)) {
						audioService.prepare();
						audioService.setAutoplay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							String url = playlist.getUrl(index);
							cacheService.setItemPosition(url, 0);
						}
						changed = true;
					} else if (cacheService != null) {
						String url = playlist.getUrl(index);
						cacheService.setItemPosition(url, 0);
						changed = true;
					}

					if (changed) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}

				break;

			case 4:
				if (canShare) {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							String text = describeTrack(selectedItem);
							if (text.length() == 0) {
								String desc = UiHelper.getThemeLabel(this,
										themeIndex);
								text = getString(R.string.listening_to, desc);
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							intent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						intent = null;
					}

					if (intent != null)
						startActivity(intent);
				}

				break;

			default:
				handled = false;
				break;
			}
		}

		return handled ? handled : super.onContextItemSelected(item);
	}

	/**
	 * Inflates the controls, wires click listeners, styles the action bar and background, and
	 * restores dialog and title state from the bundle. It then obtains the playlist either by
	 * asking the manager to load it or by building it in place.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated layout keep its own root id.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null)
				stub.setVisibility(View.GONE);
			else {
				TextView trackTitle = (TextView) view
						.findViewById(R.id.track_title);
				if (trackTitle != null)
					try {
						// parseColor throws IllegalArgumentException for text it cannot parse, and
						// the catch leaves the layout's default color in place.
						String color = "#bebebe";
						String text;
						if (color.charAt(0) == '#') {
							switch (color.length()) {
							// For example, "#abc" becomes "#aabbcc"; "#bebebe" has 7 characters
							// and passes through unchanged.
							case 4:
							case 5:
								// Expand the short form by doubling every digit
								text = "#";
								for (int i = 1; i < color.length(); i++) {
									char ch = color.charAt(i);
									text = text + ch;
									text = text + ch;
								}
								break;
							default:
								text = color;
								break;
							}
						} else
							text = color;
						int c = Color.parseColor(text);
						trackTitle.setTextColor(c);
					} catch (IllegalArgumentException ex) {

					}
			}
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null)
			shuffleBox.setOnClickListener(this);
		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null)
			repeatBox.setOnClickListener(this);

		if (themeIndex == -1)
			themeIndex = UiHelper.getThemeIndex(this);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			String style = themeHelper.getStyle(this, "list");
			UiHelper.configureActionBar(actionBar, false, style);

			UiHelper.applyActionBarStyle(this, actionBar, themeIndex);
		}

		ListView lv = getListView();
		registerForContextMenu(lv);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			Resources resources = getResources();
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Read only the bounds first to choose a sample size
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(resources, R.drawable.audio65216_background_image, options);
			// The decode is sampled down toward a 1024 by 1024 target, so the full-size bitmap is
			// never loaded.
			options.inSampleSize = BitmapSampler.calculateInSampleSize(options, 1024, 1024);
			options.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.audio65216_background_image,
					options);
			if (bitmap != null)
				backgroundImage.setImageBitmap(bitmap);
		}

		View v = findViewById(R.id.background_frosting);
		if (v != null)
			v.setBackgroundColor(0x7F333333);

		// Set when the info dialog was loading or showing, which keeps the playlist load's age
		// limit at 0.
		boolean fetchInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null)
				fetchInfo = true;
			else
				fetchInfo = showingTrackInfo;

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingStart = false;

		// When a previous instance already started a manager job, no new load is sent. The result
		// will come from that job's broadcast, and the spinner is shown only if the job is an
		// expansion.
		boolean isLoadingOrExpanding = Audio65216_PlaylistManager.isLoadingOrExpanding(this);
		if (!isLoadingOrExpanding) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needsRefreshAction = true;
				// The limit stays 0 while track info is shown or pending; otherwise it is a day.
				long maxAgeMillis = 0;
				if (!showingTrackInfo && !fetchInfo) {
					// Maximum age of the saved playlist
					maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				}

				loadPlaylist(maxAgeMillis);
			} else {
				// A non-expandable playlist is built synchronously, so the list can be filled at
				// once without a broadcast.
				PlaylistExpander expander = new PlaylistExpander(this)
						.named("Audio65216/playlist_477545_520027_65216")
						.context(this)
						.source(PlaylistSource.AUTOMATIC)
						.shuffle(getShuffleMode())
						.repeat(getRepeatMode())
						.owner(getClass().getName());

				playlist = expander.build();

				updateList(lv);
			}
		} else {
			// Bundled values from an earlier instance are kept; a fresh start recomputes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needsRefreshAction = playlistExpandable;
			}

			boolean isExpanding = Audio65216_PlaylistManager.isExpanding(this);
			if (isExpanding)
				showRefresh();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.onCreated(this);
		AppHelper.register(this);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
	}

	/**
	 * Entries are offered only for a valid playlist index, and each uses the raw list position as
	 * its id, which onContextItemSelected offsets again. The track info entry needs a non-null
	 * item, and the ringtone entry also needs a phone device.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());

				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (canSetRingtone && isPhoneDevice())
				menu.add(1, info.position, 0,
						R.string.audio_context_menu_ringtone);
			if (canSetNotification)
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			if (canSetAlarm)
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			if (canShare)
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dialog 2 keeps its inflated view in trackInfoView so that onPrepareDialog can fill it.
	 * Dialog 3 is an indeterminate progress dialog whose content is started in onPrepareDialog.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 0:
			dialog = DialogFactory.createDialog(this);
			break;

		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new OkListener(this))
					.setOnCancelListener(new DismissListener(this)).create();

			break;

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new CancelInfoListener(this));
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * The share intent is built when the menu is created, so it reflects the track at that moment.
	 * refreshItem is captured here, and a spinner request made earlier is replayed on it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareItem) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider provider = (ShareActionProvider) item
						.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName(ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);

					Intent intent = createShareIntent();
					provider.setShareIntent(intent);
				}
			}
		} else
			menu.removeItem(R.id.share);

		inflater.inflate(R.menu.default_options_menu, menu);

		if (needsRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefresh();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels the running info task and clears the background image's drawables so its bitmap is
	 * no longer referenced.
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroyed(this);
		super.onDestroy();

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingInfoItem = null;
		this.audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int index = position + listOffset;
		if (index >= 0) {
			playTrack(index);
		}

		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Refresh saves the list position before expanding, so updateList can restore it afterwards.
	 * The repeat items count as handled only when a playlist exists. Anything still unhandled goes
	 * to UiHelper.handleMenuItem and then to super.
	 */
	@Override
	public boolean onOptionsItemSelected(
			MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		case R.id.refresh:
			handled = true;
			saveListPosition();
			expandPlaylist();
			break;

		case R.id.share:
			handled = true;
			Intent intent = createShareIntent();
			startActivity(intent);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();

			handled = true;
			break;
		}

		if (!handled)
			handled = UiHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);

		return handled;
	}

	@Override
	protected void onPause() {
		ActivityTracker.onPaused(this);
		super.onPause();

		// Saved here so that updateList in the next instance restores the same scroll position.
		saveListPosition();
		configChanging = false;
	}

	/**
	 * Dialog 2 fills each field and hides its heading, divider and text when the value is empty; a
	 * description also posts a scroll of the ScrollView. Dialog 3 picks the loader by source: live
	 * items use UrlInfoTask on the URL, assets use AssetInfoTask on an opened file descriptor, and
	 * anything else uses FileInfoTask on the URL.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv;

				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
					if (trackTitle != null && trackTitle.length() > 0)
						tv.setText(trackTitle);
					else
						tv.setText(getString(R.string.track_has_no_title));

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (tv != null) {
						tv.setText(trackArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (tv != null) {
						tv.setText(trackAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (tv != null) {
						tv.setText(trackYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (tv != null) {
						tv.setText(trackShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (tv != null) {
						tv.setText(trackDescription);
						tv.setVisibility(View.VISIBLE);

						ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (sv != null)
							sv.post(new ScrollToEndRunnable(this, sv));
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (tv != null)
						tv.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			AudioItem item = pendingInfoItem;
			if (item != null) {
				if (item.getSource().isLive()) {
					InfoLoadedListener infoListener = new InfoLoadedListener(this, item);
					UrlInfoTask urlInfoTask = new UrlInfoTask(infoListener);
					infoTask = urlInfoTask;
					urlInfoTask.execute(item.getUrl());
				} else {
					InfoResultListener resultListener = new InfoResultListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(resultListener);
						infoTask = assetInfoTask;
						try {
							String url = item.getUrl();
							// A recreated activity restores this dialog before its playlist arrives
							String folder = playlist != null ? playlist.getFolder()
									: "Audio65216/playlist_477545_520027_65216";
							String name = url;
							// For example, folder "F" and URL "a.mp3" open "F/a.mp3"; a null or
							// empty folder opens the URL as is.
							if (folder != null && !"".equals(folder))
								name = folder + "/" + url;

							AssetFileDescriptor afd = getAssets().openFd(name);
							assetInfoTask.execute(afd);
						} catch (IOException ex) {
							ex.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;
							if (handler != null)
								handler.post(new IoErrorRunnable(this, item));
						}
					} else {
						FileInfoTask fileInfoTask = new FileInfoTask(resultListener);
						infoTask = fileInfoTask;
						fileInfoTask.execute(item.getUrl());
					}
				}
			} else if (handler != null)
				handler.post(new NoItemRunnable(this));
		}
	}

	/**
	 * Checks the submenu item that matches the stored mode, so the menu mirrors the preferences
	 * rather than the service.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleModeMenu = item.getSubMenu();
			if (shuffleModeMenu != null) {
				ShuffleMode mode = getShuffleMode();

				int id = R.id.shuffle_mode_on;
				if (mode == ShuffleMode.SEQUENTIAL)
					id = R.id.shuffle_mode_off;

				MenuItem modeItem = shuffleModeMenu.findItem(id);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatModeMenu = item.getSubMenu();
			if (repeatModeMenu != null) {
				RepeatMode mode = getRepeatMode();

				int id = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;

				default:
					id = R.id.repeat_mode_off;
					break;
				}

				MenuItem modeItem = repeatModeMenu.findItem(id);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only an expandable playlist is refreshed. An EXPANDED status re-expands, a SAVED status
	 * reloads with a one-day age limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			ActivityTracker.onRestarted();

			PlaylistStatus status = Audio65216_PlaylistManager.loadStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS); // Maximum age
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);

		listState = state.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityTracker.onResumed(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * The dialog scroll offset is read only while the info dialog is shown; otherwise the last
	 * saved value is written again.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (pendingInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if(sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needsRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service with the START action unless a bind is already bound or pending. The
	 * cache service is bound on every start because onStop always unbinds it. Each receiver is
	 * registered only when its field is null, which onStop resets.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		ActivityTracker.onStarted(this);

		ActionBar actionBar = getSupportActionBar();
		UiHelper.updateActionBar(actionBar, themeIndex);

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound) {
			if (!bindPending) {
				bindPending = true;
				Intent intent = new Intent("com.dranonor.kissass.lanbyaa.mp3.coran.audio.action.START", null,
						this, AudioService.class);
				intent.putExtra(
						"com.dranonor.kissass.lanbyaa.mp3.coran.extra.PLAYER_TYPE",
						0);
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
		bindService(new Intent("com.dranonor.kissass.lanbyaa.mp3.coran.AudioCache.action.START", null, this,
				AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.dranonor.kissass.lanbyaa.mp3.coran.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dranonor.kissass.lanbyaa.mp3.coran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dranonor.kissass.lanbyaa.mp3.coran.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dranonor.kissass.lanbyaa.mp3.coran.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dranonor.kissass.lanbyaa.mp3.coran.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver(this);
			if (audioReceiver != null)
				registerReceiver(audioReceiver, intentFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.dranonor.kissass.lanbyaa.mp3.coran.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dranonor.kissass.lanbyaa.mp3.coran.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.dranonor.kissass.lanbyaa.mp3.coran.Audio65216.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dranonor.kissass.lanbyaa.mp3.coran.Audio65216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dranonor.kissass.lanbyaa.mp3.coran.Audio65216.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dranonor.kissass.lanbyaa.mp3.coran.Audio65216.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dranonor.kissass.lanbyaa.mp3.coran.Audio65216.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver(this);
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, intentFilter);
		}

		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the info loader, unbinds both services and unregisters the receivers. Nulling the
	 * cached views makes the next onStart look them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable)
			if (!Audio65216_PlaylistManager.isSavingOrExpanding(this))
				savePlaylistRequest();

		if (infoLoader != null) {
			infoLoader.cancel(true);
			infoLoader = null;
		}

		// Unbinding a bound or pending bind clears bindPending too, so the next onStart binds again.
		if (serviceBound || bindPending) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}
		unbindService(cacheConnection);

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefresh();

		ActivityTracker.onStopped(this);
	}
}
