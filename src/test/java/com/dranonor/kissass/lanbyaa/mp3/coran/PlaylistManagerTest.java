/*
 * Checks the playlist manager service through the broadcasts it sends, mostly by opening and
 * leaving the activity through the shared host. broadcasts() reads the log and clears it. A test
 * calls it once to drop earlier broadcasts, then again to see only those its own step caused.
 * Between a leave and a reopen, tests read or edit the saved playlist JSON in the app's files
 * directory to get the missing, loaded, stale and damaged cases. The stored status is also checked
 * through loadStatus.
 */
package com.dranonor.kissass.lanbyaa.mp3.coran;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Every manager action starts with this prefix. broadcasts() keeps only intents whose action
	 * starts with it, and manager() builds service actions as this prefix plus "action." plus a
	 * name.
	 */
	private static final String MANAGER = "com.dranonor.kissass.lanbyaa.mp3.coran.Audio65216.PlaylistManager.";
	/**
	 * One hour in milliseconds. The stale test shifts the saved timestamp by -25 hours and by +1
	 * hour.
	 */
	private static final long HOUR = 60 * 60 * 1000;
	private final AppHost host = new AppHost();
	/**
	 * The same file the manager writes, so tests can read or overwrite it directly.
	 */
	private final File file = new File(host.app.getFilesDir(), "Audio65216_playlist.json");

	/**
	 * The manager's broadcasts since the last call, each as its name and the status it carries.
	 */
	private List<String> broadcasts() {
		List<String> names = new ArrayList<>();
		for (Intent intent : shadowOf(host.app).getBroadcastIntents())
			if (intent.getAction().startsWith(MANAGER)) {
				String status = intent.getStringExtra("com.dranonor.kissass.lanbyaa.mp3.coran.PlaylistManager.extra.STATUS");
				// Keeps only the text after the last dot of the action, plus the status when there
				// is one. For example, PLAYLIST_NOT_LOADED with status NOT_FOUND becomes
				// "PLAYLIST_NOT_LOADED NOT_FOUND", and a broadcast without the extra gives just
				// its name.
				names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
			}
		// Clearing makes each call return only what was sent after the previous call.
		shadowOf(host.app).clearBroadcastIntents();
		return names;
	}

	private JSONObject saved() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
	}

	private void rewrite(String key, long value) throws Exception {
		// Replaces one key and keeps the rest of the saved JSON. Call it after leave(), or the
		// activity's save on stop would overwrite the edit.
		Files.write(file.toPath(), saved().put(key, value).toString().getBytes("UTF-8"));
	}

	/**
	 * The user leaves the app; the activity's own save on stop is done before the test edits the file.
	 */
	private void leave() {
		host.controller.pause().stop().destroy();
		host.settle();
		// Drops the SAVED broadcast caused by the stop, so the next check starts at the reopen.
		broadcasts();
	}

	private Intent manager(String action) {
		return new Intent(MANAGER + "action." + action, null, host.app, Audio65216_PlaylistManager.class);
	}

	@Test
	public void firstStartFindsNoFileThenExpandsAndSaves() {
		Audio65216 activity = host.open();

		// With no file, the manager reports NOT_FOUND, then expands and saves, in that order.
		assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
		assertEquals(PlaylistStatus.SAVED, Audio65216_PlaylistManager.loadStatus(activity));
	}

	@Test
	public void secondStartLoadsTheSavedPlaylistWithTheModesFromPreferences() throws Exception {
		Playlist first = host.open().playlist;
		leave();
		// The current index is read back from the file.
		rewrite("current", 2);
		// Repeat and shuffle modes are written to the activity's preferences, not the file, and
		// the reload must still apply them.
		host.app.getSharedPreferences("com.dranonor.kissass.lanbyaa.mp3.coran.AudioActivity", Context.MODE_PRIVATE).edit()
				.putString("REPEAT_MODE", "ONE_TRACK").putString("PLAYLIST_MODE", "SHUFFLE").commit();

		Playlist second = host.open().playlist;
		// After a load the manager saves once more.
		assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts());
		assertEquals(first.size(), second.size());
		for (int i = 0; i < first.size(); i++) {
			assertEquals(first.getUrl(i), second.getUrl(i));
			assertEquals(first.getItem(i).getTitle(), second.getItem(i).getTitle());
		}
		assertEquals(2, second.getCurrentIndex());
		assertEquals(RepeatMode.ONE_TRACK, second.getRepeatMode());
		assertEquals(ShuffleMode.SHUFFLE, second.getShuffleMode());
	}

	@Test
	public void fileTooOldOrFromTheFutureIsStaleAndExpandedAgain() throws Exception {
		host.open();
		// Both a file 25 hours older and one an hour in the future must count as stale.
		for (long offset : new long[] { -25 * HOUR, HOUR }) {
			leave();
			// Offsets the timestamp written by the latest leave, so each round starts from a
			// freshly saved file.
			rewrite("timestamp", saved().getLong("timestamp") + offset);
			host.open();
			assertEquals(asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
		}
	}

	@Test
	public void refreshShowsTheSpinnerUntilExpandedAndKeepsTheScroll() {
		Audio65216 activity = host.open();
		ListView list = activity.getListView();
		// After this small scroll the first row's top is not 0. The refresh must restore that
		// exact offset, not just the position.
		list.scrollListBy(15);
		int top = list.getChildAt(0).getTop();
		assertNotEquals(0, top);
		MenuItem refresh = AppHost.optionsMenu(activity).findItem(R.id.refresh);
		broadcasts();

		AppHost.optionsMenu(activity).performIdentifierAction(R.id.refresh, 0);
		// While expanding, the refresh item's action view is a group whose first child is a
		// progress bar.
		assertTrue(((ViewGroup) refresh.getActionView()).getChildAt(0) instanceof ProgressBar);
		host.settle();
		assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
		// Once expanded, the action view is removed, so the plain menu item shows again.
		assertNull(refresh.getActionView());
		assertEquals(0, list.getFirstVisiblePosition());
		assertEquals(top, list.getChildAt(0).getTop());
	}

	@Test
	public void stopSavesAndRestartReloadsWhenSavedOrExpandsWhenExpanded() {
		host.open();
		broadcasts();
		// Stop without destroy, so restart() can bring back the same activity.
		host.controller.pause().stop();
		host.settle();
		assertEquals(asList("PLAYLIST_SAVED"), broadcasts());

		host.controller.restart().resume();
		host.settle();
		assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts());

		host.controller.pause().stop();
		host.settle();
		// Stores EXPANDED as the manager's status, in its own preferences file, so the next
		// restart expands instead of loading.
		host.app.getSharedPreferences("com.dranonor.kissass.lanbyaa.mp3.coran.Audio65216.PlaylistManager", Context.MODE_PRIVATE).edit()
				.putString("STATUS", PlaylistStatus.EXPANDED.name()).commit();
		broadcasts();
		host.controller.restart().resume();
		host.settle();
		assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
	}

	@Test
	public void loadOrSaveWithoutFileNameIsAnError() {
		// Neither intent carries a FILENAME extra, so each fails with its own status, in the order
		// the intents were started.
		host.app.startService(manager("LOAD"));
		host.app.startService(manager("SAVE"));
		host.settle();

		assertEquals(asList("ERROR ERROR_LOADING", "ERROR ERROR_SAVING"), broadcasts());
	}

	@Test
	public void damagedFileIsExpandedInstead() throws Exception {
		// Truncated JSON that cannot be parsed.
		Files.write(file.toPath(), "{\"tracks\":[".getBytes("UTF-8"));
		Audio65216 activity = host.open();

		assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
		// Expansion still yields the three tracks.
		assertEquals(3, activity.getListAdapter().getCount());
	}

	@Test
	public void cancelDuringLoadIsCancelledLoading() {
		// The service is started directly, without the activity.
		Audio65216_PlaylistManager manager = host.service(Audio65216_PlaylistManager.class);
		ServiceController<? extends Service> controller = host.services.get(Audio65216_PlaylistManager.class);
		// LOAD (start id 1) and CANCEL (start id 2) are both queued before either runs.
		controller.withIntent(manager("LOAD").putExtra("com.dranonor.kissass.lanbyaa.mp3.coran.PlaylistManager.extra.FILENAME",
				file.getName())).startCommand(0, 1);
		controller.withIntent(manager("CANCEL")).startCommand(0, 2);
		// Runs the service's worker looper, read by reflection from mServiceLooper, then the main
		// looper. Only the cancel error is expected, with no load broadcast.
		shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(asList("ERROR CANCELLED_LOADING"), broadcasts());
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio65216_PlaylistManager.loadStatus(host.app));
	}

	@Test
	public void expandWithoutCurrentPlaylistIsAnErrorThatHidesTheSpinner() {
		Audio65216 activity = host.open();
		MenuItem refresh = AppHost.optionsMenu(activity).findItem(R.id.refresh);
		AppHost.optionsMenu(activity).performIdentifierAction(R.id.refresh, 0);
		// Clears the current playlist after the refresh is asked for but before the service runs
		// in settle(), so the expand finds none and the spinner must still go.
		Audio65216_PlaylistManager.setCurrentPlaylist(null);
		broadcasts();

		host.settle();
		assertEquals(asList("ERROR ERROR_EXPANDING"), broadcasts());
		assertNull(refresh.getActionView());
	}
}
