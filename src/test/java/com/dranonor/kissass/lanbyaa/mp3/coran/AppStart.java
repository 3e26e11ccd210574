/*
 * Opens the app through AppHost, prints the action bar title, every list row and the current track
 * title, then draws the window's decor view into a bitmap and saves it as a PNG. It asserts
 * nothing, so it fails only when opening, drawing or writing throws.
 */
package com.dranonor.kissass.lanbyaa.mp3.coran;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: opens the app under Robolectric as its user does, prints what the screen shows and
 * writes it to target/screenshot.png. Run it with `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		Audio65216 activity = new AppHost().open();
		System.out.println("Action bar: " + activity.getSupportActionBar().getTitle());
		ListAdapter adapter = activity.getListAdapter();
		// A null adapter means the activity has no list, and no rows are printed.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			AudioItem item = (AudioItem) adapter.getItem(i);
			System.out.println("Row " + (i + 1) + ": " + item.getTitle() + " - " + item.getDescription());
		}
		System.out.println("Track: " + ((TextView) activity.findViewById(R.id.track_title)).getText());

		View decor = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size after setup; NATIVE graphics mode makes draw
		// paint real pixels into it.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screenshot.png");
	}
}
