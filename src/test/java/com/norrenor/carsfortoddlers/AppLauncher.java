/*
 * Each row is built with getView and no recycled view, so rows below the visible part are printed
 * too. The decor view is drawn into an ARGB bitmap of its own size. The drawing has real pixels
 * because AppTest runs in native graphics mode.
 */
package com.norrenor.carsfortoddlers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start, with Robolectric as its Android host: `mvn -q test -Dtest=AppLauncher`. After
 * the platform's part (AppTest: the content provider that Android creates at process start), it
 * launches MainListActivity, prints the log, the vehicles that its list shows, and writes the window
 * to target/screens/main.png. Not a test: it asserts nothing.
 */
public class AppLauncher extends AppTest {

	@Test
	public void launch() throws Exception {
		ShadowLog.stream = System.out;  // the log, as logcat shows it
		MainListActivity activity = startMain().get();

		ListView list = activity.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			System.out.println((i + 1) + ". " + ((TextView) row.findViewById(R.id.tv_vehicle_name)).getText());
		}

		View window = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		// mkdirs returns false when the folder already exists, which does no harm here; the stream
		// then creates or overwrites main.png.
		new File("target/screens").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screens/main.png")) {
			// PNG is lossless, so the quality of 100 has no effect.
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("window written to target/screens/main.png");
	}
}
