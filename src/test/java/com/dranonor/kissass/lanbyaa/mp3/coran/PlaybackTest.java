/*
 * Plays the bundled playlist through the real activity and AudioService, where every track is a 10
 * s medium from AppHost, and checks the player state together with what the screen shows. Taps and
 * clicks settle, so started service work is delivered at once; run only moves the main looper's
 * clock, which drives timed work such as progress, track ends and the pause blink. Titles come
 * from the activity's playlist, and the tests use rows 0 to 2.
 */
package com.dranonor.kissass.lanbyaa.mp3.coran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private AppHost host;
	private Audio65216 activity;
	private AudioService service;

	@Before
	public void open() {
		host = new AppHost();
		activity = host.open();
		service = host.service(AudioService.class);
	}

	@Test
	public void tapOnARowPlaysItsTrack() {
		tap(1);
		// Tapping row 1 starts it: pause replaces play, the bar spans the 10 s duration shown as
		// "0:10", and row 1 is the only highlighted row.
		assertEquals(PlaybackState.Playing, service.getPlayerState());
		assertEquals(title(1), text(R.id.track_title));
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertTrue(seekBar().isEnabled());
		assertEquals(AppHost.DURATION, seekBar().getMax());
		assertEquals("0:10", text(R.id.time_total));
		assertEquals(1, markedRow());
	}

	@Test
	public void pauseBlinksTheTimeAndPlayResumesAtTheSamePlace() {
		tap(0);
		run(3000);
		click(R.id.pause);
		// The position is read just after pausing, 3 s into the track.
		int position = service.getPosition();
		assertEquals(PlaybackState.Paused, service.getPlayerState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		View time = activity.findViewById(R.id.time_current);
		// While paused, the time view blinks: hidden after 500 ms, shown again after another 500
		// ms, and the position does not move.
		run(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		run(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		assertEquals(position, service.getPosition());
		click(R.id.play);
		assertEquals(PlaybackState.Playing, service.getPlayerState());
		assertEquals(title(0), service.getTrackTitle());
		// Resuming continues from the paused position, within assertNear's slack.
		assertNear(position, service.getPosition());
	}

	@Test
	public void stopFromTheMenuResetsTheBarAndTime() {
		tap(0);
		run(3500);
		// 3.5 s of playback shows as "0:03", because format drops partial seconds (3500 / 1000 =
		// 3).
		assertEquals("0:03", text(R.id.time_current));
		AppHost.optionsMenu(activity).performIdentifierAction(R.id.stop, 0);
		host.settle();
		assertEquals(PlaybackState.Stopped, service.getPlayerState());
		assertEquals(0, seekBar().getProgress());
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void nextAndPreviousPlayOnlyWhileTheListPlays() {
		// While stopped, next and previous only move the marked row, wrapping around: two steps
		// back from row 0 reach row 1, as in a three-row list. Play then starts the marked row,
		// and skips while playing change the track.
		click(R.id.next);
		assertEquals(0, markedRow());
		click(R.id.prev);
		click(R.id.prev);
		assertEquals(1, markedRow());
		assertEquals(PlaybackState.Stopped, service.getPlayerState());
		click(R.id.play);
		assertEquals(title(1), text(R.id.track_title));
		click(R.id.next);
		assertEquals(title(2), text(R.id.track_title));
		click(R.id.prev);
		assertEquals(title(1), text(R.id.track_title));
		assertEquals(PlaybackState.Playing, service.getPlayerState());
	}

	@Test
	public void draggingTheBarSeeksThere() {
		tap(0);
		SeekBar bar = seekBar();
		int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
		// Aims at 65 % of the bar's usable width past its left padding; for 10 s that is about
		// 6500 ms, above the half checked below. The drag starts at x 1, near the left end.
		float x = bar.getPaddingLeft() + width * 65 / 100, y = bar.getHeight() / 2f;
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y, 0));
		host.settle();
		assertTrue(bar.getProgress() > AppHost.DURATION / 2);
		assertNear(bar.getProgress(), service.getPosition());
		assertEquals(TimeFormatter.format(bar.getProgress()), text(R.id.time_current));
		// 65000 ms is 65 s, giving "1:05"; 3665000 ms is 3665 s, which is h 1, m 3665 / 60 % 60 =
		// 1 and s 5, giving "1:01:05".
		assertEquals("1:05", TimeFormatter.format(65000));
		assertEquals("1:01:05", TimeFormatter.format(3665000));
	}

	@Test
	public void aTrackEndFollowsTheRepeatAndShuffleModes() {
		tap(1);
		// With repeat off, the end of row 1 moves on to row 2, and the end of row 2, the last row,
		// stops playback.
		run(AppHost.DURATION);
		assertEquals(title(2), service.getTrackTitle());
		run(AppHost.DURATION);
		assertEquals(PlaybackState.Stopped, service.getPlayerState());
		// The first box click sets repeat-one, so row 2 starts again when it ends.
		click(R.id.indicator_repeat_box);
		tap(2);
		run(AppHost.DURATION);
		assertEquals(title(2), service.getTrackTitle());
		assertEquals(PlaybackState.Playing, service.getPlayerState());
		// The second click sets repeat-all, so the end of row 2 wraps to row 0.
		click(R.id.indicator_repeat_box);
		run(AppHost.DURATION);
		assertEquals(title(0), service.getTrackTitle());
		click(R.id.indicator_shuffle_box);
		Set<String> played = new HashSet<>();
		String first = service.getTrackTitle();
		// With shuffle on, three track ends in a row give three different titles, and the fourth
		// track is the first one again.
		for (int i = 0; i < 3; i++, run(AppHost.DURATION))
			assertTrue(played.add(service.getTrackTitle()));
		assertEquals(first, service.getTrackTitle());
	}

	@Test
	public void theModeBoxesToastShowAndKeepTheirModes() {
		// Each box click toasts the new mode and swaps its indicator; repeat cycles off, one, all,
		// then off.
		click(R.id.indicator_shuffle_box);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertIndicator(R.id.indicator_shuffle, R.drawable.ic_indicator_shuffle_on);
		click(R.id.indicator_repeat_box);
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertIndicator(R.id.indicator_repeat, R.drawable.ic_indicator_repeat_one);
		click(R.id.indicator_repeat_box);
		assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertIndicator(R.id.indicator_repeat, R.drawable.ic_indicator_repeat_all);

		// A destroyed activity and a freshly opened one show the same modes, so the modes outlive
		// the activity.
		host.controller.pause().stop().destroy();
		host.settle();
		activity = host.open();
		assertIndicator(R.id.indicator_shuffle, R.drawable.ic_indicator_shuffle_on);
		assertIndicator(R.id.indicator_repeat, R.drawable.ic_indicator_repeat_all);
		click(R.id.indicator_repeat_box);
		assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle_box);
		assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		assertIndicator(R.id.indicator_shuffle, R.drawable.ic_indicator_shuffle_off);

		// The menu items set the same modes as the boxes, and a rebuilt menu shows them checked.
		Menu menu = AppHost.optionsMenu(activity);
		menu.performIdentifierAction(R.id.shuffle_mode_on, 0);
		menu.performIdentifierAction(R.id.repeat_mode_single, 0);
		assertIndicator(R.id.indicator_shuffle, R.drawable.ic_indicator_shuffle_on);
		assertIndicator(R.id.indicator_repeat, R.drawable.ic_indicator_repeat_one);
		activity.invalidateOptionsMenu();
		host.settle();
		menu = AppHost.optionsMenu(activity);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void aTrackThatCannotPlayShowsTheErrorAndTheNextTapPlays() throws IOException {
		// Opens row 1's asset descriptor only to learn its offset inside the apk.
		AssetFileDescriptor afd = activity.getAssets().openFd(activity.playlist.getFolder() + "/"
				+ activity.playlist.getUrl(1));
		// The player gets an asset as the apk's descriptor at the asset's offset: name sources by it.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		// Keyed by that offset, only row 1's source throws when the player loads it.
		ShadowMediaPlayer.addException(DataSource.toDataSource("asset at " + afd.getStartOffset()),
				new IOException("unreadable"));
		afd.close();
		tap(1);
		// The failure leaves the player stopped and shows unable_to_play with the title; a later
		// tap on row 0 plays normally.
		assertEquals(PlaybackState.Stopped, service.getPlayerState());
		assertEquals(activity.getString(R.string.unable_to_play, title(1)), text(R.id.track_title));
		tap(0);
		assertEquals(PlaybackState.Playing, service.getPlayerState());
		assertEquals(title(0), text(R.id.track_title));
	}

	@Test
	public void skippingWhilePlayingWrapsAroundAndPassesOverRepeatOne() {
		click(R.id.indicator_repeat_box);
		tap(2);
		click(R.id.next);
		assertEquals(title(0), service.getTrackTitle());
		click(R.id.prev);
		click(R.id.prev);
		assertEquals(title(1), service.getTrackTitle());
		assertEquals(PlaybackState.Playing, service.getPlayerState());
	}

	@Test
	public void pauseOrStopWhileATrackPreparesKeepsItFromStarting() {
		// A 500 ms preparation delay holds the track in Preparing. A pause during that time ends
		// in Paused once preparation is over, and a stop during a later preparation ends in
		// Stopped with position -1.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AppHost.DURATION, 500));
		tap(0);
		assertEquals(PlaybackState.Preparing, service.getPlayerState());
		click(R.id.pause);
		run(1000);
		assertEquals(PlaybackState.Paused, service.getPlayerState());
		click(R.id.play);
		assertEquals(PlaybackState.Playing, service.getPlayerState());
		tap(1);
		AppHost.optionsMenu(activity).performIdentifierAction(R.id.stop, 0);
		host.settle();
		run(1000);
		assertEquals(PlaybackState.Stopped, service.getPlayerState());
		assertEquals(-1, service.getPosition());
	}

	private void tap(int row) {
		// Each action is followed by settle, so the service's answer reaches the screen before the
		// test asserts.
		shadowOf(activity.getListView()).performItemClick(row);
		host.settle();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		host.settle();
	}

	private void run(int millis) {
		// Advances the main clock and runs the tasks due within it; it does not deliver started
		// service intents.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private String title(int row) {
		return activity.playlist.getItem(row).getTitle();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private SeekBar seekBar() {
		return (SeekBar) activity.findViewById(R.id.seekbar);
	}

	private int markedRow() {
		ListView list = activity.getListView();
		// The index of the one child painted CURRENT_COLOR, -1 if none and -2 if more than one;
		// child indexes match row numbers while the list sits at its top.
		int marked = -1;
		for (int i = 0; i < list.getChildCount(); i++)
			if (((ColorDrawable) list.getChildAt(i).getBackground()).getColor() == PlaylistAdapter.CURRENT_COLOR)
				marked = marked == -1 ? i : -2;
		return marked;
	}

	/**
	 * Robolectric's choreographer moves the clock 15 ms a frame, and the player's position with it.
	 */
	private static void assertNear(int expected, int position) {
		// Accepts values from the expected one up to 99 ms later, never earlier.
		assertTrue(position + " for " + expected, position >= expected && position < expected + 100);
	}

	private void assertIndicator(int view, int drawable) {
		// Compares the resource the indicator's drawable was created from, not its pixels.
		assertEquals(drawable, shadowOf(((ImageView) activity.findViewById(view)).getDrawable()).getCreatedFromResId());
	}
}
