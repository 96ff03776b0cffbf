package com.alderix.otg.ui.catalog;

import android.app.Activity;
import android.view.View;

import com.alderix.otg.R;
import com.alderix.otg.TestFiles;
import com.alderix.otg.host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CatalogCategoriesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void eachCategoryListsTheMediaOfTheStorageItWasOpenedOn() throws Exception {
		Activity catalog = drawerRow(launchWithMedia(), "mediastick");
		check(catalog, "u", Arrays.asList("", "Music", "Old", "uAlbum"), Arrays.asList("uBare"));

		catalog = drawerRow(catalog, "local");
		// the phone's media scanner names an album without a tag after its folder
		check(catalog, "p", Arrays.asList("Music", "Old", "pAlbum"), Arrays.asList("pBare", "pV1"));
	}

	@Test
	public void photoGridViewedOnTheDriveLeavesThePhonesGridItsOwnPhotos() throws Exception {
		Activity catalog = drawerRow(launchWithMedia(), "mediastick");
		catalog.findViewById(R.id.catalog_photo).performClick();
		Activity grid = Host.next();
		rows(grid);
		Host.tapRow(grid.getWindow().getDecorView(), "[uPic.png]");
		Host.back(Host.next()); // the photo viewer
		Host.back(grid);

		catalog = drawerRow(catalog, "local");
		assertEquals(Arrays.asList("[pPic.png]", "[pShot.jpg]"), category(catalog, R.id.catalog_photo));
		catalog = drawerRow(catalog, "mediastick");
		assertEquals(Arrays.asList("[uPic.png]", "[uShot.jpg]"), category(catalog, R.id.catalog_photo));
	}

	/** The phone (TestFiles.media with "p") and the drive "mediastick" (with "u"); the app launched on them. */
	private Activity launchWithMedia() throws Exception {
		File phone = tmp.newFolder("phone"), usb = tmp.newFolder("mediastick");
		TestFiles.media(phone, "p");
		TestFiles.media(usb, "u");
		Host.giveStorage(phone, usb);
		return Host.launch();
	}

	/** Taps the drawer's row of a storage and returns the catalog it opens. */
	private static Activity drawerRow(Activity catalog, String storage) throws Exception {
		Host.tapRow(catalog.getWindow().getDecorView(), storage);
		return Host.next();
	}

	/** Opens each category of the catalog's storage (made by TestFiles.media with tag) and reads it. */
	private static void check(Activity catalog, String tag, List<String> albums, List<String> oldSongs) throws Exception {
		assertEquals(Arrays.asList("[" + tag + "Pic.png]", "[" + tag + "Shot.jpg]"), category(catalog, R.id.catalog_photo));
		assertEquals(Arrays.asList("[" + tag + "Clip.mp4]"), category(catalog, R.id.catalog_video));
		assertEquals(Arrays.asList(tag + "Notes.txt", tag + "Readme.txt"), category(catalog, R.id.catalog_document));
		catalog.findViewById(R.id.catalog_music).performClick();
		Activity music = Host.next();
		List<String> shownAlbums = new ArrayList<String>();
		for (String row : rows(music))
			shownAlbums.add(row.replace("[img_album]", "").replace(" | ", ""));
		assertEquals(albums, shownAlbums);
		assertEquals(Arrays.asList(tag + "Full"), songs(music, tag + "Album"));
		assertEquals(Arrays.asList(tag + "Part"), songs(music, "Music"));
		assertEquals(oldSongs, songs(music, "Old"));
		Host.back(music);
	}

	/** Taps a tile, reads the rows of the screen it opens and goes back. */
	private static List<String> category(Activity catalog, int tile) throws Exception {
		catalog.findViewById(tile).performClick();
		Activity shown = Host.next();
		List<String> rows = rows(shown);
		Host.back(shown);
		return rows;
	}

	/** Taps an album in the Music grid and reads the songs its list shows. */
	private static List<String> songs(Activity music, String album) throws Exception {
		Host.tapRow(music.getWindow().getDecorView(), album);
		Activity list = Host.next();
		List<String> songs = rows(list);
		Host.back(list);
		return songs;
	}

	/** The rows a screen lists once loaded, the drawer's rows left out. */
	private static List<String> rows(Activity a) throws InterruptedException {
		View screen = a.getWindow().getDecorView();
		Host.until(() -> !listed(screen).isEmpty(), Duration.ofSeconds(20));
		List<String> rows = listed(screen);
		Collections.sort(rows);
		return rows;
	}

	private static List<String> listed(View screen) {
		List<String> rows = new ArrayList<String>();
		for (String line : Host.screen(screen))
			if (line.startsWith("row: ") && !line.contains("[menu_item_image]"))
				rows.add(line.substring("row: ".length()));
		return rows;
	}
}
