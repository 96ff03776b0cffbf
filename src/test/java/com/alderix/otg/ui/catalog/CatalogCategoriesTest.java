package com.alderix.otg.ui.catalog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.alderix.otg.R;
import com.alderix.otg.TestFiles;
import com.alderix.otg.host.Host;
import com.alderix.otg.ui.filegrid.AlbumGridAdapter;
import com.alderix.otg.ui.filegrid.FileGridActivity;
import com.alderix.otg.ui.player.photo.ADATAPhotoViewerActivity;
import com.alderix.otg.utils.ext.cache.ADATAImageCache;

import org.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Each category screen lists only the storage whose drawer row opened the catalog, and state left
 * by one storage does not change another's lists.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogCategoriesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void eachCategoryListsTheMediaOfTheStorageItWasOpenedOn() throws Exception {
		Activity catalog = drawerRow(launchWithMedia(), "mediastick");
		// Unlike the phone's, the drive's album list has an entry with an empty name, and its Old
		// album holds uBare alone.
		check(catalog, "u", Arrays.asList("", "Music", "Old", "uAlbum"), Arrays.asList("uBare"));

		catalog = drawerRow(catalog, "local");
		// the phone's media scanner names an album without a tag after its folder
		check(catalog, "p", Arrays.asList("Music", "Old", "pAlbum"), Arrays.asList("pBare", "pV1"));
	}

	@Test
	public void photoGridViewedOnTheDriveLeavesThePhonesGridItsOwnPhotos() throws Exception {
		Activity catalog = drawerRow(launchWithMedia(), "mediastick");
		// A drive photo is viewed first, so any grid state kept afterwards would show the drive's
		// photos in the phone's grid.
		viewPhoto(catalog, "[uPic.png]");

		catalog = drawerRow(catalog, "local");
		assertEquals(Arrays.asList("[pPic.png]", "[pShot.jpg]"), category(catalog, R.id.catalog_photo));
		catalog = drawerRow(catalog, "mediastick");
		assertEquals(Arrays.asList("[uPic.png]", "[uShot.jpg]"), category(catalog, R.id.catalog_photo));
	}

	/** On the catalog's Photo grid, views the photo in the cell and goes back to the catalog. */
	private static void viewPhoto(Activity catalog, String cell) throws Exception {
		catalog.findViewById(R.id.catalog_photo).performClick();
		Activity grid = Host.next();
		rows(grid);
		Host.tapRow(grid.getWindow().getDecorView(), cell);
		// Host.next() is the viewer the tap opened; it is closed before the grid so the screens
		// leave in the order they opened.
		Host.back(Host.next()); // the photo viewer
		Host.back(grid);
	}

	/** The phone (TestFiles.media with "p") and the drive "mediastick" (with "u"); the app launched on them. */
	private Activity launchWithMedia() throws Exception {
		// "mediastick" is also the text of the drive's drawer row, and "phone" is the folder named
		// again in the bundle further down.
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
		// Lists load on other threads and an empty list counts as still loading, so a category
		// with no rows times out here.
		Host.until(() -> !listed(screen).isEmpty(), Duration.ofSeconds(20));
		List<String> rows = listed(screen);
		// Sorted because the expected lists are written in sorted order, whatever order the screen
		// uses.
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

	@Test
	public void aPhotoGridOpenedAgainOnTheSameStorageOpensTheTappedPhoto() throws Exception {
		Activity catalog = launchWithMedia();
		viewPhoto(catalog, "[pPic.png]");

		catalog.findViewById(R.id.catalog_photo).performClick();
		Activity grid = Host.next();
		assertEquals(Arrays.asList("[pPic.png]", "[pShot.jpg]"), rows(grid));
		Host.tapRow(grid.getWindow().getDecorView(), "[pShot.jpg]");
		assertTrue(Host.next() instanceof ADATAPhotoViewerActivity);
	}

	@Test
	public void aGridOpenedWithoutAMediaTypeListsTheStoragesFolder() throws Exception {
		launchWithMedia();
		Bundle bundle = new Bundle();
		// The bundle has no media type key, so the grid lists the folder named by IsExternal.
		bundle.putInt("ProviderType", 3);
		bundle.putBoolean("IsRemoteProvider", false);
		bundle.putString("IsLocalProvider", "IsSdProvider");
		bundle.putString("IsExternal", new File(tmp.getRoot(), "phone").getAbsolutePath());
		Activity grid = Host.start(new Intent(RuntimeEnvironment.getApplication(), FileGridActivity.class).putExtra("ProviderBundle", bundle));
		// These are the entries TestFiles.media leaves at the phone's root, folders and files
		// together, in sorted order.
		assertEquals(Arrays.asList("[DCIM]", "[Documents]", "[Movies]", "[Music]", "[pPic.png]", "[pReadme.txt]"), rows(grid));
	}

	/** A recycled cell rebound to another album, while the first album's cover still loads, keeps the new album's cover. */
	@Test
	public void aCellReboundToAnotherAlbumKeepsThatAlbumsCover() throws Exception {
		Activity catalog = launchWithMedia();
		File art = tmp.newFolder("art");
		String early = TestFiles.image(art, "early.png").getPath(), late = TestFiles.image(art, "late.png").getPath();
		AlbumGridAdapter albums = new AlbumGridAdapter(catalog, Arrays.asList(album("Early", early), album("Late", late)), true);
		GridView grid = new GridView(catalog);
		ADATAImageCache covers = ADATAImageCache.getInstance();
		// Position 1 is Late; its cover has to be cached before the cell is reused.
		View cell = albums.getView(1, null, grid);
		Host.until(() -> covers.contains(late), Duration.ofSeconds(10));

		// the cell scrolls away to Early, whose cover starts loading, and straight back to Late
		albums.getView(0, cell, grid);
		albums.getView(1, cell, grid);
		Host.until(() -> covers.contains(early), Duration.ofSeconds(10));
		// The check is on identity: the cell must hold the cached Late image even after Early's
		// load has finished.
		assertSame(covers.query(late), ((ImageView) cell.findViewById(R.id.img_album)).getDrawable());
	}

	private static JSONObject album(String name, String cover) throws Exception {
		// The adapter gets the cover through thumbnailPath.
		return new JSONObject().put("name", name).put("mime", "audio/mpeg").put("thumbnailPath", cover);
	}
}
