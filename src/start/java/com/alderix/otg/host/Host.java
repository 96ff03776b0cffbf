package com.alderix.otg.host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of running the app under Robolectric, as a phone would do it: storage, the USB
 * drive's volume and mount-table line, time, starting the activities the app asks for, and
 * reading the screen. The app's own classes are made by the app.
 */
public final class Host {

	private Host() {
	}

	/** The phone's storage is phone; usb (or null) is a USB OTG drive mounted at its folder. */
	public static void giveStorage(File phone, File usb) throws IOException {
		ShadowEnvironment.setExternalStorageDirectory(phone.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		registerSpace(phone);
		StringBuilder mounts = new StringBuilder("/dev/block/dm-0 /data ext4 rw 0 0\n");
		if (usb != null) {
			StorageManager sm = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
			shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("usb", usb, usb.getName(),
					UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED)
					.setIsPrimary(false).setIsRemovable(true).setIsEmulated(false).build());
			registerSpace(usb);
			mounts.append("/dev/block/vold/8:1 /mnt/media_rw/").append(usb.getName())
					.append(" vfat rw 0 0\n");
		}
		// StorageStore runs "cat proc/mounts" in the working directory
		File table = new File("proc/mounts");
		table.getParentFile().mkdirs();
		Files.write(table.toPath(), mounts.toString().getBytes());
	}

	/** The file system's real sizes, in 4 KiB blocks, as StatFs reports them. */
	private static void registerSpace(File dir) {
		ShadowStatFs.registerStats(dir, (int) (dir.getTotalSpace() / 4096), (int) (dir.getFreeSpace() / 4096),
				(int) (dir.getUsableSpace() / 4096));
	}

	/** Starts the manifest's launcher activity and lets it hand over; returns the activity then shown. */
	public static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = start(launcher);
		long end = System.currentTimeMillis() + 5000;
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) == null
				&& System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (!splash.isFinishing())
			throw new IllegalStateException("the launcher did not hand over");
		return start(next);
	}

	/** Starts the activity the app asked for last, as the system would; null when it asked for none. */
	public static Activity next() throws ClassNotFoundException {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return next == null ? null : start(next);
	}

	/** Starts the activity an intent names, as the system would, and runs it to resumed. */
	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(c, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/** What a view tree shows: texts, images by id, and each list's rows. */
	public static List<String> screen(View v) {
		List<String> out = new ArrayList<String>();
		read(v, out, "");
		return out;
	}

	private static void read(View v, List<String> out, String indent) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(indent + ((TextView) v).getText());
		else if (v instanceof ImageView && v.getId() != View.NO_ID)
			out.add(indent + "[" + v.getResources().getResourceEntryName(v.getId()) + "]");
		if (v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			for (int i = 0; i < list.getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				List<String> texts = new ArrayList<String>();
				read(row, texts, "");
				out.add(indent + "row: " + String.join(" | ", texts));
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				read(((ViewGroup) v).getChildAt(i), out, indent);
		}
	}

	/** Saves the activity's window as a PNG (needs Robolectric's native graphics). */
	public static void savePng(Activity a, File png) throws IOException {
		View decor = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(b));
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
