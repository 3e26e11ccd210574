/*
 * Checks a first start: the list shows the three titles from the track title array in order, and
 * the saved playlist file holds each of them.
 */
package com.dranonor.kissass.lanbyaa.mp3.coran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void firstStartListsTheTracksAndSavesThePlaylist() throws Exception {
		Audio65216 activity = new AppHost().open();

		String[] titles = activity.getResources().getStringArray(R.array.Audio65216_track_titles);
		ListAdapter adapter = activity.getListAdapter();
		assertEquals(3, adapter.getCount());
		// The file is read as UTF-8 text. contains() only proves each title appears somewhere in
		// it, not where.
		String saved = new String(Files.readAllBytes(new File(activity.getFilesDir(), "Audio65216_playlist.json").toPath()),
				"UTF-8");
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((AudioItem) adapter.getItem(i)).getTitle());
			assertTrue(saved.contains(titles[i]));
		}
	}
}
