package com.alderix.otg.storage;

import android.app.Activity;
import android.database.Cursor;

import com.alderix.otg.TestFiles;
import com.alderix.otg.host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StorageStoreTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void scanFillsTheMediaTableFromTheDrive() throws Exception {
		File usb = tmp.newFolder("scanstick");
		TestFiles.image(usb, "DCIM/a.jpg");
		TestFiles.image(usb, "b.png");
		TestFiles.mp4(usb, "Movies/c.mp4");
		TestFiles.text(usb, "Documents/d.txt", "d");
		TestFiles.mp3v2(usb, "Music/e.mp3", "Album", "Band", "Song");
		TestFiles.text(usb, "f.bin", "not media");
		Host.giveStorage(tmp.newFolder("phone"), usb);
		Host.launch();
		assertEquals(Arrays.asList("audio|Music/e.mp3|Song|Album|Band", "image|DCIM/a.jpg|a", "image|b.png|b",
				"text|Documents/d.txt|d", "video|Movies/c.mp4|c"), rows(usb));
	}

	@Test
	public void songsWithMissingOrEmptyTagFieldsAreListedAsUnknown() throws Exception {
		File usb = tmp.newFolder("tagstick");
		TestFiles.mp3v2(usb, "Music/part.mp3", null, "Band", "Part");
		TestFiles.mp3v1(usb, "Music/Old/v1.mp3", "", "Old Band", "V1");
		TestFiles.mp3(usb, "Music/Old/bare.mp3");
		Host.giveStorage(tmp.newFolder("phone"), usb);
		Host.launch();
		// no album tag: the folder's name; an empty ID3v1 album stays empty
		assertEquals(Arrays.asList("audio|Music/Old/bare.mp3|bare|Old|Unknown", "audio|Music/Old/v1.mp3|V1||Old Band",
				"audio|Music/part.mp3|Part|Music|Band"), rows(usb));
	}

	@Test
	public void aDriveWithoutMediaDoesNotStopTheNextDrivesScan() throws Exception {
		File empty = tmp.newFolder("emptystick");
		TestFiles.text(empty, "f.bin", "not media");
		Host.giveStorage(tmp.newFolder("phone"), empty);
		Activity catalog = Host.launch();
		File next = tmp.newFolder("nextstick");
		TestFiles.image(next, "a.jpg");
		Host.plugUsb(next);
		// the catalog, reopened from the drawer, finds the new drive and reads it
		Host.tapRow(catalog.getWindow().getDecorView(), "local");
		Host.next();
		assertTrue(Host.until(() -> ShadowToast.showedToast(next.getPath()), Duration.ofSeconds(10)));
		assertEquals(Arrays.asList("image|a.jpg|a"), rows(next));
	}

	/** The drive's rows in the app's media table: type|path|title[|album|artist]. */
	private static List<String> rows(File drive) {
		List<String> rows = new ArrayList<String>();
		Cursor c = StorageStore.getInstance().getMediaDB().getAllData();
		while (c.moveToNext()) {
			String path = c.getString(c.getColumnIndex("_data"));
			if (!path.startsWith(drive.getPath() + "/"))
				continue;
			String row = c.getString(c.getColumnIndex("basic_type")) + "|" + path.substring(drive.getPath().length() + 1)
					+ "|" + c.getString(c.getColumnIndex("title"));
			if (row.startsWith("audio"))
				row += "|" + c.getString(c.getColumnIndex("album")) + "|" + c.getString(c.getColumnIndex("artist"));
			rows.add(row);
		}
		c.close();
		Collections.sort(rows);
		return rows;
	}
}
