package com.alderix.otg.ui.transmission;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.alderix.otg.R;
import com.alderix.otg.TestFiles;
import com.alderix.otg.downloader.AirEliteLocal;
import com.alderix.otg.host.Host;
import com.alderix.otg.ui.filelist.FileListActivity;
import com.alderix.otg.utils.ext.task.ADATATask;
import com.alderix.otg.utils.ext.task.ADATATaskPool;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import static com.alderix.otg.ui.filelist.Taps.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TransmissionActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File phone, usb;
	Activity shown;

	/** The phone holds c.txt, d.txt and a photo a.png in each of DCIM and Pictures; the USB drive a Music folder. */
	@Before
	public void phoneAndDrive() throws Exception {
		phone = tmp.newFolder("phone");
		usb = tmp.newFolder();
		Files.write(new File(phone, "c.txt").toPath(), "c".getBytes());
		Files.write(new File(phone, "d.txt").toPath(), "d".getBytes());
		TestFiles.image(phone, "DCIM/a.png");
		TestFiles.image(phone, "Pictures/a.png");
		new File(usb, "Music").mkdirs();
		Host.giveStorage(phone, usb);
		shown = Host.launch();
	}

	@Test
	public void anUploadCopiesToTheUsbDriveAndIsCompletedOnTheTransferScreen() throws Exception {
		upload("c.txt", usb.getName(), "Music");
		settle();
		assertEquals("c", new String(Files.readAllBytes(new File(usb, "Music/c.txt").toPath())));
		transmission();
		assertTrue(tasks().contains("row: [img_thumb] | c.txt | completed"));
		// the drive's Document category, read from the app's database, shows the copy
		drawer(shown, usb.getAbsolutePath()).findViewById(R.id.catalog_document).performClick();
		FileListActivity docs = (FileListActivity) Host.next();
		settle();
		assertEquals(Arrays.asList("c.txt"), rows(docs));
	}

	/** A copy into a pipe that the test reads runs until the test has read it all, showing its progress. */
	@Test
	public void aRunningCopyShowsUploadingAndItsProgress() throws Exception {
		byte[] data = uploadIntoPipe();
		File pipe = new File(usb, "c.txt");
		byte[] copied = new byte[data.length];
		try (InputStream in = new FileInputStream(pipe)) {
			in.readNBytes(copied, 0, 50000);
			transmission();
			assertEquals(Arrays.asList("row: [img_thumb] | c.txt | uploading"), tasks().subList(0, 1));
			ProgressBar progress = (ProgressBar) ((ListView) shown.findViewById(R.id.task_list)).getChildAt(0)
					.findViewById(R.id.progress);
			assertEquals(View.VISIBLE, progress.getVisibility());
			in.readNBytes(copied, 50000, 50000);
			until(() -> progress.getMax() == data.length && progress.getProgress() >= 100000);
			in.readNBytes(copied, 100000, data.length - 100000);
		}
		assertArrayEquals(data, copied);
		until(() -> tasks().contains("row: [img_thumb] | c.txt | completed"));
	}

	/** A copy whose destination can't be written (the drive holds a folder of that name) shows as an error. */
	@Test
	public void aCopyThatCannotBeWrittenShowsAnError() throws Exception {
		new File(usb, "c.txt").mkdir();
		upload("c.txt", usb.getName());
		settle();
		transmission();
		assertEquals(Arrays.asList("row: [img_thumb] | c.txt | error"), tasks());
	}

	/**
	 * A copy paused while it runs, whose drive then fails (the test closes the pipe it reads), shows
	 * stopped; resuming copies the whole file again.
	 */
	@Test
	public void aPausedCopyWhoseDriveFailsShowsStoppedAndResumeCopiesItWhole() throws Exception {
		byte[] data = uploadIntoPipe();
		File pipe = new File(usb, "c.txt");
		byte[] copied = new byte[data.length];
		try (InputStream in = new FileInputStream(pipe)) {
			in.readNBytes(copied, 0, 50000);
			transmission();
			shadowOf(shown).clickMenuItem(R.id.pause);
		}
		until(() -> tasks().equals(Arrays.asList("row: [img_thumb] | c.txt | stopped")));
		// resume: the copy starts again and waits for a reader
		shadowOf(shown).clickMenuItem(R.id.pause);
		try (InputStream in = new FileInputStream(pipe)) {
			until(() -> in.available() > 0);
			in.readNBytes(copied, 0, data.length);
		}
		assertArrayEquals(data, copied);
		until(() -> tasks().equals(Arrays.asList("row: [img_thumb] | c.txt | completed")));
	}

	/**
	 * A running copy removed from the pool, as the file list does before it copies a file of the
	 * same name again, is not kept as stopped when its drive then fails.
	 */
	@Test
	public void aRunningCopyRemovedFromThePoolIsNotKeptStopped() throws Exception {
		uploadIntoPipe();
		try (InputStream in = new FileInputStream(new File(usb, "c.txt"))) {
			in.readNBytes(new byte[50000], 0, 50000);
			AirEliteLocal.getInstance().getTaskPool().remove("c.txt");
		}
		settle();
		transmission();
		assertEquals(Collections.emptyList(), tasks());
	}

	/** A pool that holds one waiting task keeps the one put at its front. */
	@Test
	public void aPoolOfOneWaitingTaskKeepsTheOnePutAtTheFront() {
		ADATATaskPool<ADATATask> pool = new ADATATaskPool<ADATATask>(1, 1);
		pool.setPause(true);
		pool.enqueueFrontTask(new ADATATask("c.txt"));
		assertEquals(1, pool.getList().size());
	}

	/** The transfer screen, left for another app and come back to, lists its copies in one list. */
	@Test
	public void theTransferScreenComeBackToHoldsOneList() throws Exception {
		upload("c.txt", usb.getName());
		settle();
		// as the drawer's Transmission row starts it
		ActivityController<TransmissionActivity> screen = Robolectric.buildActivity(TransmissionActivity.class).setup();
		shown = screen.get();
		Fragment list = screen.get().getSupportFragmentManager().findFragmentById(R.id.transmission_frame);
		screen.pause().stop().restart().start().resume();
		settle();
		// the list from before is replaced, not left under the new one
		assertFalse(list.isAdded());
		assertEquals(Arrays.asList("row: [img_thumb] | c.txt | completed"), tasks());
	}

	@Test
	public void pauseHoldsCopiesResumeRunsThemClearAndCancelEmptyTheList() throws Exception {
		transmission();
		menu(shown, R.id.transmission);
		menu(shown, R.id.clear);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(Collections.emptyList(), tasks());
		menu(shown, R.id.pause);
		upload("c.txt", usb.getName());
		transmission();
		assertEquals(Arrays.asList("row: [img_thumb] | c.txt | waiting"), tasks());
		assertFalse(new File(usb, "c.txt").exists());
		menu(shown, R.id.transmission);
		menu(shown, R.id.pause);
		assertEquals(Arrays.asList("row: [img_thumb] | c.txt | completed"), tasks());
		assertTrue(new File(usb, "c.txt").isFile());

		menu(shown, R.id.pause);
		upload("d.txt", usb.getName());
		transmission();
		assertTrue(tasks().contains("row: [img_thumb] | d.txt | waiting"));
		menu(shown, R.id.transmission);
		menu(shown, R.id.cancel);
		assertEquals(Collections.emptyList(), tasks());
		menu(shown, R.id.pause);
		assertFalse(new File(usb, "d.txt").exists());
	}

	/** The two photos of one name, selected in the phone's Photo grid and uploaded together, are both copied. */
	@Test
	public void photosOfOneNameUploadedFromTheGridAreBothCopied() throws Exception {
		drawer(shown, phone.getAbsolutePath()).findViewById(R.id.catalog_photo).performClick();
		Activity grid = Host.next();
		GridView cells = (GridView) grid.findViewById(R.id.gridView);
		until(() -> cells.getCount() == 2);
		menu(grid, R.id.grid_select);
		cells.performItemClick(null, 0, 0);
		cells.performItemClick(null, 1, 1);
		menu(grid, R.id.grid_upload);
		choose(grid, R.id.btn_move, usb.getName());
		settle();
		List<String> copied = Arrays.asList(usb.list());
		Collections.sort(copied);
		assertEquals(Arrays.asList("Music", "a (1).png", "a.png"), copied);
		shown = grid;
		transmission();
		List<String> rows = tasks();
		Collections.sort(rows);
		assertEquals(Arrays.asList("row: [img_thumb] | a (1).png | completed", "row: [img_thumb] | a.png | completed"), rows);
	}

	/** In the phone's file manager, selects the file and uploads it to the folder tapped in the chooser. */
	void upload(String name, String... folders) throws Exception {
		FileListActivity files = fileManager(shown, phone);
		menu(files, R.id.select);
		tap(files, name);
		menu(files, R.id.upload);
		choose(files, R.id.btn_move, folders);
		shown = files;
	}

	/** Uploads 200000 random bytes as c.txt to the drive's root, where a pipe that the test reads stands. */
	byte[] uploadIntoPipe() throws Exception {
		byte[] data = new byte[200000];
		new Random(1).nextBytes(data);
		Files.write(new File(phone, "c.txt").toPath(), data);
		assertEquals(0, new ProcessBuilder("mkfifo", new File(usb, "c.txt").getPath()).start().waitFor());
		upload("c.txt", usb.getName());
		return data;
	}

	/** Opens the transfer screen from the drawer. */
	void transmission() throws Exception {
		shown = drawer(shown, "Transmission");
	}

	List<String> tasks() {
		return Host.screen(shown.findViewById(R.id.task_list));
	}
}
