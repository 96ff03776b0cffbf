/*
 * Runs the share activity as the target of another app's ACTION_VIEW, in two passes on one phone
 * storage that holds only an empty Pictures folder. The share activity opens a folder chooser, and
 * each chooser's result is handed back by hand before the next step. Cancelling the chooser copies
 * nothing, while choosing Pictures copies the viewed photo there. The transfer screen, opened from
 * the catalog's drawer, then lists the photo as completed and no song. Each wait polls the main
 * looper, because the copy and the list loading finish later than the tap that starts them.
 */
package com.alderix.otg.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alderix.otg.R;
import com.alderix.otg.host.Host;
import com.alderix.otg.ui.transmission.TransmissionActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void viewedFileIsCopiedIntoTheChosenFolderAndCancelCopiesNothing() throws Exception {
		File phone = tmp.newFolder("phone");
		File pictures = new File(phone, "Pictures");
		pictures.mkdir();
		File other = tmp.newFolder("other");
		// Both files hold the same five bytes: the kind comes from the type given with the intent,
		// not from the content, and the copy is compared byte for byte.
		byte[] bytes = { 1, 2, 3, 4, 5 };
		File song = new File(other, "song.mp3");
		Files.write(song.toPath(), bytes);
		File photo = new File(other, "photo.jpg");
		Files.write(photo.toPath(), bytes);
		// With no USB folder given, the phone's storage is the only place a folder can be chosen.
		Host.giveStorage(phone, null);

		// the user cancels the folder choice: nothing is copied
		Activity share = openWith(song, "audio/mpeg");
		// The chooser is the activity the share activity started.
		Activity chooser = Host.next();
		chooser.findViewById(R.id.btn_cancel).performClick();
		handBack(share, chooser);

		// the user opens Pictures and chooses it
		share = openWith(photo, "image/jpeg");
		Activity picker = Host.next();
		ListView folders = folders(picker);
		// Pictures is the only folder of the phone storage, so once it is listed it sits at
		// position 0, which the click below relies on.
		waitFor(() -> Host.screen(folders).contains("row: Pictures"));
		folders.performItemClick(folders.getAdapter().getView(0, null, folders), 0, 0);
		// Pictures is empty, so this message shows that the chooser has entered it before Move is
		// pressed.
		waitFor(() -> Host.screen(picker.getWindow().getDecorView()).contains("No folders in this directory"));
		picker.findViewById(R.id.btn_move).performClick();
		handBack(share, picker);
		final File copy = new File(pictures, "photo.jpg");
		// The wait is for the full length, since a copy still being written is shorter; only then
		// are the bytes compared.
		waitFor(() -> copy.length() == bytes.length);
		assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));

		// the transfer screen, from the catalog's drawer, shows it completed, and no song
		Activity catalog = Host.launch();
		ListView drawer = (ListView) catalog.findViewById(R.id.menulist);
		int row = Host.screen(drawer).indexOf("row: [menu_item_image] | Transmission");
		drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, row);
		Activity transfers = Host.next();
		assertEquals(TransmissionActivity.class, transfers.getClass());
		// Each task row prints as "name | status".
		waitFor(() -> Host.screen(transfers.findViewById(R.id.task_list)).toString().contains("photo.jpg | completed"));
		assertFalse(Host.screen(transfers.findViewById(R.id.task_list)).toString().contains("song.mp3"));
		// The cancelled song was not copied into the phone's root either.
		assertFalse(new File(phone, "song.mp3").exists());
	}

	/** Another app's ACTION_VIEW, resolved through the package manager as the system does. */
	private static Activity openWith(File file, String type) throws Exception {
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type);
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY);
		// Resolution names the app's activity; setting it as the class makes the intent explicit,
		// so Host.start opens that one. If nothing matches, target is null and this line throws.
		view.setClassName(target.activityInfo.packageName, target.activityInfo.name);
		Activity share = Host.start(view);
		assertEquals(ShareActivity.class, share.getClass());
		return share;
	}

	private static ListView folders(Activity chooser) {
		// folder_list may be a container: the loop goes down through first children until it
		// reaches a ListView.
		View v = chooser.findViewById(R.id.folder_list);
		while (!(v instanceof ListView))
			v = ((ViewGroup) v).getChildAt(0);
		return (ListView) v;
	}

	private static void handBack(Activity caller, Activity chooser) {
		assertTrue(chooser.isFinishing());
		// The chooser's own starting intent is passed so that Robolectric can pair the result with
		// the request code the caller used.
		shadowOf(caller).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(),
				shadowOf(chooser).getResultIntent());
		// Idling runs what the caller posted while handling the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// The wait polls for at most 5 s, every 50 ms.
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			// The looper is idled before each check so that callbacks posted from other threads
			// have run.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			Thread.sleep(50);
		}
		// One last check after the deadline: if it still fails, the test stops with "timed out".
		assertTrue("timed out", done.getAsBoolean());
	}
}
