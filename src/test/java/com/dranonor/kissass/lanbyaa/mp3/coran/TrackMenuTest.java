/*
 * Tests the track menu from a long press and the options menu: which items show, track info for an
 * asset, a file and a live stream, setting sounds, sharing, and keeping state through rotation.
 * Each test opens a fresh activity in open(). Info tasks wait in a paused executor, so a test can
 * look at the progress dialog, cancel it or rotate before runTasks runs them. show swaps in a
 * playlist, pick long-presses a row and clicks an item by its text, and shown reads a view of the
 * latest dialog.
 */
package com.dranonor.kissass.lanbyaa.mp3.coran;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackMenuTest {
	/**
	 * Asset folder of the tracks. It is used to open track files and as the folder of test
	 * playlists.
	 */
	static final String FOLDER = "Audio65216/playlist_477545_520027_65216";
	/**
	 * Prefix of the ringtone service's action and extra names.
	 */
	static final String RINGTONE = "com.dranonor.kissass.lanbyaa.mp3.coran.SetRingtoneService.";
	// The AsyncTasks wait here until runTasks runs them on a background thread
	final PausedExecutorService tasks = new PausedExecutorService();
	AppHost host;
	Audio65216 activity;

	@Before
	public void open() {
		// Set before the activity opens, so its tasks go to this executor.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		host = new AppHost();
		activity = host.open();
	}

	@Test
	public void longPressShowsTheTrackMenuWithRingtoneOnlyOnAPhone() {
		// On the default phone the menu has all five items. Its title is the long-pressed track's
		// title.
		assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound",
				"Share"), items(longPress(1)));
		assertEquals("Al-Ikhlas", shadowOf(dialog()).getTitle());

		// With phone type NONE the ringtone item is left out.
		notAPhone();
		assertFalse(items(longPress(1)).contains("Set as ringtone"));
	}

	@Test
	public void trackInfoShowsTheMetadataOfAnAssetAndOfAFile() throws Exception {
		// The device knows the asset's part of the apk by its offset, whichever descriptor opens it
		DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
		AssetFileDescriptor afd = activity.getAssets().openFd(FOLDER + "/track1.ogg");
		// Only the start offset is needed after this.
		afd.close();
		DataSource track = DataSource.toDataSource("offset " + afd.getStartOffset());
		addMetadata(track, METADATA_KEY_TITLE, "The Opening");
		addMetadata(track, METADATA_KEY_ARTIST, "A Reciter");
		pick(0, "Track info");
		Dialog progress = dialog();
		// The progress dialog shows until the task has run.
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		runInfoTask();
		assertFalse(progress.isShowing());
		assertEquals("The Opening", shown(R.id.title_text));
		assertEquals("A Reciter", shown(R.id.artist_text));
		assertEquals("The opening chapter.", shown(R.id.description_text));
		// Fields with no metadata have hidden headings, so shown gives null.
		assertNull(shown(R.id.album_heading));
		assertNull(shown(R.id.shoutcast_heading));

		addMetadata("/sdcard/kahf.mp3", METADATA_KEY_YEAR, "2001");
		// Only the year is set for this file, so the title shown is the item's own title.
		show(new AudioItem("/sdcard/kahf.mp3", "Al-Kahf", null, PlaylistSource.FILE));
		pick(0, "Track info");
		runInfoTask();
		assertEquals("Al-Kahf", shown(R.id.title_text));
		assertEquals("2001", shown(R.id.year_text));
		assertNull(shown(R.id.artist_heading));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsIcyHeaders() throws Exception {
		// A local station on any free port, with a backlog of one connection.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Thread station = new Thread(() -> {
				try (Socket socket = server.accept()) {
					InputStream in = socket.getInputStream();
					// Reads until the blank line that ends the request. crlf counts bytes matching
					// \r and \n in turn and resets on any other byte, so four in a row is
					// \r\n\r\n.
					for (int crlf = 0; crlf < 4;) // the request's end
						crlf = in.read() == "\r\n".charAt(crlf % 2) ? crlf + 1 : 0;
					// With icy-metaint 4, each 4 audio bytes are followed by a length byte
					// counting 16-byte blocks. Here "AUDI" is the audio and \2 means 32 bytes:
					// "StreamTitle='Ya-Sin';" (21 chars) padded with 11 NULs.
					socket.getOutputStream().write(("HTTP/1.0 200 OK\r\nicy-name: Radio Coran\r\nicy-metaint: 4\r\n\r\n"
							+ "AUDI\2StreamTitle='Ya-Sin';\0\0\0\0\0\0\0\0\0\0\0").getBytes("UTF-8"));
				} catch (Exception e) {
				}
			});
			station.start();
			show(new AudioItem("http://127.0.0.1:" + server.getLocalPort() + "/", "Radio", null, PlaylistSource.LIVE));
			pick(0, "Track info");
			runInfoTask();
			// The title comes from the stream metadata, not from the item's title "Radio".
			assertEquals("Ya-Sin", shown(R.id.title_text));
			assertEquals("Name: Radio Coran\nNow playing: Ya-Sin", shown(R.id.shoutcast_text));
			// Waits up to five seconds for the station thread before the server socket closes.
			station.join(5000);
		}
	}

	@Test
	public void trackInfoCancelledOrUnreadableClosesTheProgress() {
		pick(0, "Track info");
		// Held so its cancelled state can still be checked after the dialog closes.
		InfoTask<?> task = activity.infoTask;
		// Cancelling the progress dialog before the task runs must cancel the task.
		dialog().cancel();
		runTasks();
		assertTrue(task.isCancelled());
		assertFalse(dialog().isShowing());

		// No asset of this name is in the folder, so the info cannot be read.
		show(new AudioItem("missing.ogg", "Missing", null, PlaylistSource.ASSET));
		pick(0, "Track info");
		// Only the main looper runs here, so the failure is reported without the executor running
		// any task.
		idle();
		assertFalse(dialog().isShowing());
		assertEquals("Unable to read the track info", toast());
	}

	@Test
	public void setsTheTrackAsEachSound() throws Exception {
		// Mounted storage lets the track be copied for the sound.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String[] items = { "Set as ringtone", "Set as notification sound", "Set as alarm sound" };
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		// Expected bytes of row 1's asset.
		byte[] track = readAll(activity.getAssets().open(FOLDER + "/track2.ogg"));
		for (int i = 0; i < types.length; i++) {
			pick(1, items[i]);
			host.settle();
			List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
			// The newest broadcast belongs to this round.
			Intent set = sent.get(sent.size() - 1);
			assertEquals(RINGTONE + "RINGTONE_SET", set.getAction());
			Uri uri = set.getParcelableExtra(RINGTONE + "RINGTONE_URI");
			// The URI in the broadcast must now be the default for that sound type.
			assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]));
			// The content at that URI must match the asset byte for byte.
			assertTrue(Arrays.equals(track, readAll(activity.getContentResolver().openInputStream(uri))));
		}
	}

	@Test
	public void refusesASoundWithoutStorageForALiveStreamOrARingtoneWithoutPhone() {
		// Storage is not mounted yet, so the first request is refused.
		pick(0, "Set as alarm sound");
		assertEquals("Unable to set Alarm sound: no external storage", toast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AlertDialog menu = longPress(0);
		// The phone type changes after the menu is built, so the ringtone item still shows and the
		// refusal comes on the click.
		notAPhone(); // while the menu is open
		shadowOf(menu).clickOnItem(items(menu).indexOf("Set as ringtone"));
		assertEquals("Unable to set a ringtone on a Wi-Fi only device", toast());

		// The port is never contacted. A live stream is refused as a sound.
		show(new AudioItem("http://127.0.0.1:1/", "Radio", null, PlaylistSource.LIVE));
		pick(0, "Set as notification sound");
		assertEquals("Unable to set a live stream as Notification sound", toast());
	}

	@Test
	public void sharesTheTrackFromItsMenu() {
		AudioItem item = activity.playlist.getItem(0);
		// Set directly, they show in the share text in parentheses, comma separated.
		item.artist = "A Reciter";
		item.album = "Juz Amma";
		item.year = "2001";
		pick(0, "Share");
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to Al-Fatiha (A Reciter, Juz Amma, 2001)", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void optionsShareNamesThePlayingTrackElseTheApp() throws Exception {
		// Gets the share history model through its static get by reflection, to check the share
		// provider's intent before any track plays.
		Object model = ReflectionHelpers.callStaticMethod(Class.forName("com.actionbarsherlock.widget.ActivityChooserModel"),
				"get", ClassParameter.from(Context.class, activity), ClassParameter.from(String.class, "share_history.xml"));
		assertEquals("Listening to Coran MP3",
				((Intent) ReflectionHelpers.callInstanceMethod(model, "getIntent")).getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Listening to Coran MP3", share());

		// Once row 2 plays, the share text names that track.
		play(2);
		assertEquals("Listening to An-Nas", share());
	}

	@Test
	public void gotoCurrentTrackSaysNoneIsPlaying() {
		AppHost.optionsMenu(activity).performIdentifierAction(R.id.goto_current_track, 0);
		assertEquals("No track is playing", toast());
	}

	@Test
	public void rotationKeepsTheTitleTheInfoAndTheListPosition() {
		// Forty tracks let the list scroll to row 20. Only track 0 uses track1.ogg, the asset the
		// other tests open from this folder.
		AudioItem[] tracks = new AudioItem[40];
		for (int i = 0; i < tracks.length; i++)
			tracks[i] = new AudioItem(i == 0 ? "track1.ogg" : i + ".ogg", "Track " + i, null, PlaylistSource.ASSET);
		show(tracks);
		play(0);
		pick(0, "Track info");
		// Rotating while the info task waits: the new activity must receive the result.
		rotate(); // while the info loads
		runInfoTask();
		activity.getListView().setSelection(20);
		idle();

		rotate();
		assertEquals("Track 0", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		// The info dialog is reattached to the recreated activity.
		assertTrue(dialog().isShowing() && dialog().getOwnerActivity() == activity);
		assertEquals("Track 0", shown(R.id.title_text));
		assertEquals(20, activity.getListView().getFirstVisiblePosition());
	}

	// Gives the activity a playlist of these tracks as the playlist manager's broadcasts do
	void show(AudioItem... items) {
		// Wrapped in an ArrayList because Arrays.asList alone is fixed-size.
		activity.playlist = new Playlist(FOLDER, "test", "test", new ArrayList<>(Arrays.asList(items)));
		activity.updateList(activity.getListView());
		idle();
	}

	AlertDialog longPress(int row) {
		// getChildAt counts visible rows, so row matches the list position only while the list is
		// not scrolled.
		activity.getListView().getChildAt(row).performLongClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static List<String> items(AlertDialog menu) {
		List<String> titles = new ArrayList<>();
		// The menu items as text, so items can be found by their titles.
		for (int i = 0; i < shadowOf(menu).getAdapter().getCount(); i++)
			titles.add(shadowOf(menu).getAdapter().getItem(i).toString());
		return titles;
	}

	void pick(int row, String item) {
		AlertDialog menu = longPress(row);
		shadowOf(menu).clickOnItem(items(menu).indexOf(item));
	}

	// Runs the waiting info task and delivers its result: the info dialog shows
	void runInfoTask() {
		runTasks();
		assertTrue(dialog().isShowing());
	}

	void runTasks() {
		// Runs every queued task, then idles the main looper so their results reach the activity.
		tasks.runAll();
		idle();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	void rotate() {
		host.controller.recreate();
		host.settle();
		// recreate() replaces the activity, so the field must point at the new instance.
		activity = host.controller.get();
	}

	void notAPhone() {
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
	}

	void play(int row) {
		// The row is passed as both position and id.
		activity.getListView().performItemClick(activity.getListView().getChildAt(row), row, row);
		host.settle();
	}

	String share() {
		AppHost.optionsMenu(activity).performIdentifierAction(R.id.share, 0);
		// Reads the text from the intent the share item starts.
		return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
	}

	// The text of a view the dialog shows, null when hidden
	static String shown(int id) {
		TextView text = (TextView) dialog().findViewById(id);
		// A view hidden by the dialog gives null instead of its stale text.
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}

	static byte[] readAll(InputStream in) throws Exception {
		// Closes the stream once it has been fully read.
		try (in) {
			return in.readAllBytes();
		}
	}
}
