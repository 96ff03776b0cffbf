package com.alderix.otg.host;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mpatric.mp3agic.Mp3File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of running the app under Robolectric, as a phone would do it: storage, the USB
 * drive's volume and mount-table line, time, starting the activities the app asks for, and
 * reading the screen. The app's own classes are made by the app.
 */
public final class Host {

	private Host() {
	}

	/** The USB OTG drives plugged in, each at its folder. */
	private static final List<File> drives = new ArrayList<File>();

	/** The phone's storage is phone; usb (or null) is a USB OTG drive mounted at its folder. */
	public static void giveStorage(File phone, File usb) throws IOException {
		ShadowEnvironment.setExternalStorageDirectory(phone.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		registerSpace(phone);
		giveMediaStore(phone);
		giveDecoder();
		// The table is written anew below, so drives from an earlier run are forgotten.
		drives.clear();
		// StorageStore runs "cat proc/mounts" in the working directory
		File table = new File("proc/mounts");
		table.getParentFile().mkdirs();
		// The table starts with only the phone's data partition; each plugged drive adds its own
		// line.
		Files.write(table.toPath(), "/dev/block/dm-0 /data ext4 rw 0 0\n".getBytes());
		if (usb != null)
			plugUsb(usb);
	}

	/** Plugs in a USB OTG drive at its folder: a removable volume and its mount-table line. */
	public static void plugUsb(File usb) throws IOException {
		// Devices count up from 8:1, so each drive plugged in gets a line of its own.
		mount(usb, "8:" + (drives.size() + 1));
		drives.add(usb);
	}

	/** A removable volume at its folder, its StatFs sizes and its mount-table line on block device vold/block. */
	static void mount(File dir, String block) throws IOException {
		StorageManager sm = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
		shadowOf(sm).addStorageVolume(new StorageVolumeBuilder(dir.getName(), dir, dir.getName(),
				UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED)
				.setIsPrimary(false).setIsRemovable(true).setIsEmulated(false).build());
		registerSpace(dir);
		// Example: a first drive at a folder named usb1 gives "/dev/block/vold/8:1
		// /mnt/media_rw/usb1 vfat rw 0 0".
		String line = "/dev/block/vold/" + block + " /mnt/media_rw/" + dir.getName() + " vfat rw 0 0\n";
		Files.write(new File("proc/mounts").toPath(), line.getBytes(), StandardOpenOption.APPEND);
	}

	/**
	 * The phone's audio decoder, as the MediaPlayer sees it: a local MP3's length is what its
	 * frames give. A length a caller registered with addMediaInfo still wins; a source the host
	 * cannot read stays an error.
	 */
	private static void giveDecoder() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			try {
				// The path to decode is read from the source's dataSource field by reflection.
				Mp3File mp3 = new Mp3File(ReflectionHelpers.<String>getField(source, "dataSource"));
				// The second value is the preparation delay, 0 so prepare completes at once.
				return new ShadowMediaPlayer.MediaInfo((int) mp3.getLengthInMilliseconds(), 0);
			} catch (Exception e) {
				return null;
			}
		});
	}

	/**
	 * The phone's MediaStore with what its media scanner found in the phone's storage; the scanner
	 * also adds each file the app asks it to scan (ACTION_MEDIA_SCANNER_SCAN_FILE).
	 */
	private static void giveMediaStore(File phone) {
		final HostMediaStore store = Robolectric.buildContentProvider(HostMediaStore.class).create(MediaStore.AUTHORITY).get();
		store.scanFolder(phone);
		IntentFilter scan = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		// Without the file scheme the filter would not match an intent that carries a file URI.
		scan.addDataScheme("file");
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				store.scanFile(new File(intent.getData().getPath()));
			}
		}, scan);
	}

	/** The file system's real sizes, in 4 KiB blocks, as StatFs reports them. */
	private static void registerSpace(File dir) {
		// Example: 64 GiB gives 16777216 blocks; the int cast bounds this at sizes under 8 TiB.
		ShadowStatFs.registerStats(dir, (int) (dir.getTotalSpace() / 4096), (int) (dir.getFreeSpace() / 4096),
				(int) (dir.getUsableSpace() / 4096));
	}

	/**
	 * Starts the manifest's launcher activity, lets it hand over and waits until the app has read
	 * the USB drives; returns the activity then shown.
	 */
	public static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = start(launcher);
		// One five-second budget in real time covers both waits below.
		long end = System.currentTimeMillis() + 5000;
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) == null
				&& System.currentTimeMillis() < end) {
			// Sleeping gives the splash's timer thread time to run; idling then runs what it
			// posted to the main looper.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// the splash's timer thread finishes it just after asking for the next screen
		while (!splash.isFinishing() && System.currentTimeMillis() < end)
			Thread.sleep(10);
		if (next == null || !splash.isFinishing())
			throw new IllegalStateException("the launcher did not hand over");
		Activity shown = start(next);
		// as a user waits for the drives to be read: the app shows a drive's path when its scan ends
		for (File usb : drives)
			until(() -> ShadowToast.showedToast(usb.getPath()), Duration.ofSeconds(30));
		return shown;
	}

	/** Starts the activity the app asked for last, as the system would; null when it asked for none. */
	public static Activity next() throws ClassNotFoundException {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return next == null ? null : start(next);
	}

	/** Starts the activity an intent names, as the system would, and runs it to resumed. */
	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) throws ClassNotFoundException {
		// The intent must name its component; one without it fails here.
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup runs the activity through create, start and resume and makes it visible.
		Activity a = Robolectric.buildActivity(c, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/**
	 * Lets time pass on the phone: the main looper's clock moves on in 100 ms steps while the
	 * app's background threads get real time to run.
	 */
	public static void pass(Duration time) throws InterruptedException {
		// Each 100 ms of phone time takes 20 ms of real time, so one second passes in ten steps,
		// about 200 ms.
		for (long ms = 0; ms < time.toMillis(); ms += 100) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** Lets time pass until the condition holds or, in real time, most is up; tells whether it held. */
	public static boolean until(BooleanSupplier condition, Duration most) throws InterruptedException {
		long end = System.currentTimeMillis() + most.toMillis();
		while (!condition.getAsBoolean()) {
			// The condition is checked first, so one that already holds returns true without any
			// time passing.
			if (System.currentTimeMillis() > end)
				return false;
			pass(Duration.ofMillis(100));
		}
		return true;
	}

	/** Taps the first row of a list (or grid) on screen whose texts contain text. */
	public static void tapRow(View root, String text) {
		if (!tapRowIn(root, text))
			throw new IllegalStateException("no row shows " + text);
	}

	private static boolean tapRowIn(View v, String text) {
		if (v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			// A list without an adapter has no rows to tap.
			for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++)
				if (rowTexts(list, i).contains(text)) {
					// getChildAt counts from the first row on screen, hence the subtraction; a row
					// off screen gives null.
					list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
					shadowOf(Looper.getMainLooper()).idle();
					return true;
				}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (tapRowIn(((ViewGroup) v).getChildAt(i), text))
					return true;
		}
		return false;
	}

	/** The texts a list's row shows. */
	private static List<String> rowTexts(AdapterView<?> list, int i) {
		List<String> texts = new ArrayList<String>();
		// Each row's view is made afresh from the adapter, so rows off screen are read too.
		read(list.getAdapter().getView(i, null, list), texts, "");
		return texts;
	}

	/** Presses the phone's back key on the activity. */
	public static void back(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What a view tree shows: texts, images by id (or by the file a grid cell shows), and each list's rows. */
	public static List<String> screen(View v) {
		List<String> out = new ArrayList<String>();
		read(v, out, "");
		return out;
	}

	private static void read(View v, List<String> out, String indent) {
		// A view that is not visible is skipped along with its children.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// An ImageView with an id is named by its id; only one without an id is named by the file
		// path in its tag.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(indent + ((TextView) v).getText());
		else if (v instanceof ImageView && v.getId() != View.NO_ID)
			out.add(indent + "[" + v.getResources().getResourceEntryName(v.getId()) + "]");
		else if (v instanceof ImageView && v.getTag() instanceof String)
			out.add(indent + "[" + new File((String) v.getTag()).getName() + "]");
		// Lists are read through their adapter rather than their children, so each row appears
		// once.
		if (v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			for (int i = 0; i < list.getCount(); i++)
				out.add(indent + "row: " + String.join(" | ", rowTexts(list, i)));
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				read(((ViewGroup) v).getChildAt(i), out, indent);
		}
	}

	/** Saves the activity's window as a PNG (needs Robolectric's native graphics). */
	public static void savePng(Activity a, File png) throws IOException {
		View decor = a.getWindow().getDecorView();
		// The window must have been laid out: createBitmap throws for a zero width or height.
		Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(b));
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality value has no effect.
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
