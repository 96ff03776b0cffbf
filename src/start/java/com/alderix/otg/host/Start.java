package com.alderix.otg.host;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.alderix.otg.R;
import com.alderix.otg.ui.catalog.CatalogActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.List;

/**
 * The start: runs the app in Robolectric, its host, with the phone's storage and one USB OTG
 * drive taken from two folders; prints what the screen shows and saves it as target/start.png,
 * then, for each storage row of the drawer, taps it and opens each of the four categories (and
 * each album of Music), printing what each screen shows.
 * Usage: Start PHONE_FOLDER USB_FOLDER
 */
public class Start {

	public static void main(String[] args) {
		// The exit code is 2 for wrong usage, 1 for a failing test and 0 for success.
		if (args.length != 2) {
			System.err.println("usage: Start PHONE_FOLDER USB_FOLDER");
			System.exit(2);
		}
		// Relative folders and target/start.png are both resolved against start.dir, not the
		// working directory.
		String base = System.getProperty("start.dir", ".");
		// JUnit gives test classes no arguments, so the folders reach the tests through these
		// properties.
		System.setProperty("start.phone", absolute(base, args[0]));
		System.setProperty("start.usb", absolute(base, args[1]));
		// Run and then Browse execute, each launching the app afresh on the same folders.
		Result result = JUnitCore.runClasses(Run.class, Browse.class);
		for (Failure f : result.getFailures())
			System.err.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private static String absolute(String base, String path) {
		File f = new File(path);
		return (f.isAbsolute() ? f : new File(base, path)).getAbsolutePath();
	}

	/** The catalog as first shown, printed and saved as a picture. */
	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Run {
		@Test
		public void run() throws Exception {
			Host.giveStorage(new File(System.getProperty("start.phone")), new File(System.getProperty("start.usb")));
			Activity shown = Host.launch();
			print(shown.getClass().getSimpleName(), shown, true);
			File png = new File(System.getProperty("start.dir", "."), "target/start.png");
			Host.savePng(shown, png);
			System.out.println("== screenshot: " + png.getAbsolutePath());
		}
	}

	/**
	 * The same start again, in Robolectric's plain graphics (under the native ones, the grids'
	 * thumbnails decoding on the app's background threads stalled or aborted the run here): each
	 * storage row of the drawer (those showing space), then its four categories.
	 */
	@RunWith(RobolectricTestRunner.class)
	public static class Browse {
		@Test
		public void browse() throws Exception {
			Host.giveStorage(new File(System.getProperty("start.phone")), new File(System.getProperty("start.usb")));
			Activity shown = Host.launch();
			// The lines are read once from the first screen. Each tap goes to the newest
			// activity's drawer, so its rows must match these.
			for (String line : Host.screen(shown.getWindow().getDecorView())) {
				// Fields are split on " | ". row[1] is the row's label, and rows with fewer than
				// five fields show no space and are skipped.
				String[] row = line.split(" \\| ");
				if (!line.startsWith("row: [menu_item_image]") || row.length < 5)
					continue;
				Host.tapRow(shown.getWindow().getDecorView(), row[1]);
				shown = Host.next();
				print("drawer row " + row[1] + ": " + shown.getClass().getSimpleName(), shown, false);
				for (int tile : new int[] { R.id.catalog_photo, R.id.catalog_music, R.id.catalog_video, R.id.catalog_document }) {
					shown.findViewById(tile).performClick();
					Activity category = Host.next();
					print(row[1] + " / " + shown.getResources().getResourceEntryName(tile), category, false);
					if (tile == R.id.catalog_music)
						openAlbums(row[1], category);
					// Going back returns to the storage's catalog, whose tiles the next pass
					// clicks.
					Host.back(category);
				}
			}
		}

		/** Taps each album of the Music grid and prints its song list. */
		private static void openAlbums(String storage, Activity music) throws Exception {
			AdapterView<?> grid = (AdapterView<?>) music.findViewById(R.id.gridView);
			for (int i = 0; i < grid.getCount(); i++) {
				grid.performItemClick(grid.getChildAt(i), i, grid.getItemIdAtPosition(i));
				Activity songs = Host.next();
				print(storage + " / album " + (i + 1), songs, false);
				Host.back(songs);
			}
		}
	}

	/**
	 * Prints what the activity shows: all of it with the drawer's rows, or without them once its
	 * own lists are loaded (or 5 s passed).
	 */
	static void print(String title, Activity a, boolean drawer) throws InterruptedException {
		View decor = a.getWindow().getDecorView();
		// The catalog prints at once. Other screens wait up to 5 s for a row outside the drawer,
		// then print whatever is shown.
		if (!drawer && !(a instanceof CatalogActivity))
			Host.until(() -> Host.screen(decor).stream().anyMatch(l -> l.startsWith("row: ") && !l.contains("[menu_item_image]")),
					Duration.ofSeconds(5));
		System.out.println("== " + title);
		for (String line : Host.screen(decor))
			if (drawer || !line.contains("[menu_item_image]"))
				System.out.println(line);
	}
}
