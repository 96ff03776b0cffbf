/*
 * Checks the app's media table after drives are scanned. The cases cover which files become which
 * kind, titles from tags or file names, album and artist when tags lack them, Big5 ID3v1 text, a
 * drive without media followed by a new drive, and a song uploaded to the drive. It also checks
 * charset detection and how a file extension is sorted, directly. rows reads the whole table,
 * keeps one drive's rows as type|path|title[|album|artist] with the path relative to the drive,
 * and sorts them, so the scan order never matters.
 */
package com.alderix.otg.storage;

import android.app.Activity;
import android.database.Cursor;

import com.alderix.otg.R;
import com.alderix.otg.TestFiles;
import com.alderix.otg.host.Host;
import com.alderix.otg.storage.database.DatabasesResolver;
import com.alderix.otg.ui.filelist.FileListActivity;
import com.alderix.otg.ui.filelist.Taps;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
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
		// f.bin is absent from the expected list, while the .txt file is listed as text.
		TestFiles.text(usb, "f.bin", "not media");
		Host.giveStorage(tmp.newFolder("phone"), usb);
		Host.launch();
		// The expected list is in sorted order because rows sorts.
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
		// The second drive is plugged in while the app is already running.
		Host.plugUsb(next);
		// the catalog, reopened from the drawer, finds the new drive and reads it
		Host.tapRow(catalog.getWindow().getDecorView(), "local");
		Host.next();
		// Host.until waits up to 10 s for a toast whose text is the new drive's path.
		assertTrue(Host.until(() -> ShadowToast.showedToast(next.getPath()), Duration.ofSeconds(10)));
		assertEquals(Arrays.asList("image|a.jpg|a"), rows(next));
	}

	@Test
	public void songsWithABig5Id3v1TagAreListedInTheirOwnCharacters() throws Exception {
		File usb = tmp.newFolder("big5stick");
		// big5 turns each tag field into one char per Big5 byte, so the ID3v1 tag holds the raw
		// Big5 bytes, and the expected row has them decoded back into the characters.
		TestFiles.mp3v1(usb, "Music/b.mp3", big5("專輯"), big5("樂團"), big5("歌曲"));
		Host.giveStorage(tmp.newFolder("phone"), usb);
		Host.launch();
		assertEquals(Arrays.asList("audio|Music/b.mp3|歌曲|專輯|樂團"), rows(usb));
	}

	@Test
	public void aSongUploadedToTheDriveIsAddedToTheMediaTableAsAudio() throws Exception {
		File phone = tmp.newFolder("phone"), usb = tmp.newFolder("copystick");
		TestFiles.mp3v2(phone, "s.mp3", "Album", "Band", "Song");
		Host.giveStorage(phone, usb);
		FileListActivity files = Taps.fileManager(Host.launch(), phone);
		Taps.menu(files, R.id.select);
		Taps.tap(files, "s.mp3");
		Taps.menu(files, R.id.upload);
		Taps.choose(files, R.id.btn_move, usb.getName());
		Taps.until(() -> !rows(usb).isEmpty());
		assertEquals(Arrays.asList("audio|s.mp3|Song|Album|Band"), rows(usb));
	}

	@Test
	public void theCharsetIsFoundPastTheFirstCandidateAndAcrossReads() throws Exception {
		// Shift-JIS text, which Big5 (tried first) rejects, in a marked stream the detector resets
		InputStream marked = new BufferedInputStream(new ByteArrayInputStream("テスト".getBytes("Shift_JIS")));
		// The mark, with a 1024-byte limit, lets the detector reset the stream after trying Big5.
		marked.mark(1024);
		assertEquals(Charset.forName("Shift_JIS"), new Metadata().detectCharset(marked));
		// Big5 text longer than one read, a character across the first read's end
		byte[] big5 = ("a" + "測".repeat(300)).getBytes("Big5");
		assertEquals(Charset.forName("Big5"), new Metadata().detectCharset(new ByteArrayInputStream(big5)));
	}

	@Test
	public void aWaveFileIsSortedAsAudio() {
		// The extension is given without its dot.
		assertEquals("audio", DatabasesResolver.resolveFileName("wav"));
	}

	/** Text as an ID3v1 tag holds it in Big5: one char per byte. */
	private static String big5(String text) throws Exception {
		// ISO-8859-1 maps each byte value 0 to 255 to the char of the same value, so the string
		// holds the Big5 bytes unchanged.
		return new String(text.getBytes("Big5"), StandardCharsets.ISO_8859_1);
	}

	/** The drive's rows in the app's media table: type|path|title[|album|artist]. */
	private static List<String> rows(File drive) {
		List<String> rows = new ArrayList<String>();
		// The table holds every drive's rows, so they are filtered by path below.
		Cursor c = StorageStore.getInstance().getMediaDB().getAllData();
		while (c.moveToNext()) {
			String path = c.getString(c.getColumnIndex("_data"));
			// The "/" keeps another drive whose path merely begins with this one's (say stick and
			// stick2) from matching.
			if (!path.startsWith(drive.getPath() + "/"))
				continue;
			String row = c.getString(c.getColumnIndex("basic_type")) + "|" + path.substring(drive.getPath().length() + 1)
					+ "|" + c.getString(c.getColumnIndex("title"));
			// Only audio rows carry album and artist; a null column prints as "null".
			if (row.startsWith("audio"))
				row += "|" + c.getString(c.getColumnIndex("album")) + "|" + c.getString(c.getColumnIndex("artist"));
			rows.add(row);
		}
		c.close();
		// Sorting makes the result independent of the order in which files were scanned.
		Collections.sort(rows);
		return rows;
	}
}
