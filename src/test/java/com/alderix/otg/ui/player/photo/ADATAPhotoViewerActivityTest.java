/*
 * Robolectric tests drive the photo viewer from start to finish. They write three small
 * single-colour PNGs into a temporary folder and hand that folder to Host as phone or USB storage.
 * The viewer is then opened from the USB photo grid, the file manager, a folder grid, or directly
 * with a JSON photo list. Each check renders the window into a bitmap and reads one pixel's
 * colour. Swipes, drags and pinches are built as MotionEvent sequences, with the main looper idled
 * between events so posted work and animations advance. Further tests run CachedFileDownloader and
 * ImageUtil against a local HttpServer, and BitmapManager against a file that cannot be decoded.
 */
package com.alderix.otg.ui.player.photo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.alderix.otg.R;
import com.alderix.otg.host.Host;
import com.alderix.otg.host.NativeRuntime;
import com.alderix.otg.ui.filegrid.FileGridActivity;
import com.alderix.otg.ui.menudrawer.MenuStatus;
import com.alderix.otg.utils.ext.cache.ADATAImageCache;
import com.alderix.otg.utils.ext.client.provider.ADATAProviderType;
import com.alderix.otg.utils.ext.utils.ImageUtil;
import com.alderix.otg.utils.ext.utils.loader.Task;
import com.alderix.otg.utils.ext.utils.reader.CachedFileDownloader;
import com.alderix.otg.utils.ext.utils.reader.PageReader;
import com.alderix.otg.utils.ext.utils.reader.util.BitmapManager;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics makes drawing a view into a Canvas produce real pixels, and every colour check
 * through shown() depends on that.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ADATAPhotoViewerActivityTest {

	/**
	 * Opaque red, green and blue in ARGB; photos() names the file for index i "i.png", so
	 * assertShows maps a file name's first digit back to its colour.
	 */
	private static final int[] COLOURS = { 0xffff0000, 0xff00ff00, 0xff0000ff };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Also the previous photo's mend: swiping back to a photo not shown before used to leave the page black. */
	@Test
	public void usbPhotoGridOpensTappedPhotoAndPagesWithinFirstAndLast() throws Exception {
		File usb = tmp.newFolder("photodrive");
		// Writes 0.png, 1.png and 2.png, each 40×30, into the drive's DCIM folder.
		photos(new File(usb, "DCIM"), 40, 30);
		NativeRuntime.ready();
		Host.giveStorage(tmp.newFolder("phone"), usb);
		Activity catalog = Host.launch();
		await(() -> usb.getPath().equals(ShadowToast.getTextOfLatestToast())); // the drive's scan is done
		ListView drawer = (ListView) catalog.findViewById(R.id.menulist);
		// Clicks every drawer entry named like the drive folder made above, which opens that
		// drive's catalog.
		for (int i = 0; i < drawer.getCount(); i++)
			if (((MenuStatus) drawer.getItemAtPosition(i)).getItemName().equals("photodrive"))
				drawer.performItemClick(null, i, i);
		Host.next().findViewById(R.id.catalog_photo).performClick();
		Activity grid = Host.next();
		GridView cells = (GridView) grid.findViewById(R.id.gridView);
		// The grid loads on the app's threads, so the test polls until it holds all three photos.
		await(() -> cells.getCount() == 3);
		// Opening the middle photo, at position 1, leaves room to page both forward and back.
		cells.performItemClick(null, 1, 1);
		Activity viewer = Host.next();

		assertShows(viewer, cells.getItemAtPosition(1));
		// Writes a screenshot of the viewer one directory above the working directory.
		Host.savePng(viewer, new File("../photo-viewer.png"));
		swipe(viewer, -1);
		assertShows(viewer, cells.getItemAtPosition(2));
		assertFalse(spinning(viewer)); // the photo swiped to came ready: no spinner over it
		// A swipe past the last photo must not move; pages count from 1 here, so the third photo
		// stays page 3.
		swipe(viewer, -1);
		assertEquals(3, reader(viewer).getCurrentPage());
		assertShows(viewer, cells.getItemAtPosition(2));
		// Two swipes back go from the third photo to the first; the swipe after that at 104 must
		// leave the viewer on page 1.
		swipe(viewer, 1);
		swipe(viewer, 1);
		assertShows(viewer, cells.getItemAtPosition(0));
		swipe(viewer, 1);
		assertEquals(1, reader(viewer).getCurrentPage());
		assertShows(viewer, cells.getItemAtPosition(0));

		// A full key press, down then up, as the system delivers BACK.
		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(viewer.isFinishing());
		// as the system does: the grid, shown again, gets the viewer's result
		shadowOf(grid).receiveResult(viewer.getIntent(), shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		// Runs the grid's result handling, which is posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		// After it has handled the result, the grid must still list the same three photos.
		assertEquals(3, cells.getCount());
	}

	@Test
	public void fileManagerOpensTappedPhotoAndPinchZooms() throws Exception {
		File phone = phoneWithPhotos();
		Host.launch().findViewById(R.id.catalog_file_manager).performClick();
		Activity files = Host.next();
		// The file manager's list is found by walking the window's view tree.
		ListView list = list(files.getWindow().getDecorView());
		list.performItemClick(null, 0, 0); // DCIM
		// Opening DCIM replaces the list with its three photos; the test polls until they appear.
		await(() -> list.getCount() == 3);
		list.performItemClick(null, 2, 2);
		Activity viewer = Host.next();
		assertShows(viewer, list.getItemAtPosition(2));

		// The page's scale before the gesture is the baseline. pinch() spreads the fingers from
		// 200 px apart to 300 px, a ratio of 1.5, so the scale must rise by more than 1.2 times.
		float before = reader(viewer).getCurrentPageContent().getScale();
		pinch(viewer);
		assertTrue(reader(viewer).getCurrentPageContent().getScale() > before * 1.2f);
	}

	/** A grid of the phone's folder, its three photos listed after a folder (and a document), opens the tapped photo. */
	@Test
	public void folderGridOpensTappedPhotoAmongOtherEntries() throws Exception {
		File phone = phoneWithPhotos();
		// Three more photos at the phone's root, next to DCIM; with a.txt the root holds 5
		// entries, the count awaited below.
		photos(phone, 30, 40);
		Files.write(new File(phone, "a.txt").toPath(), "a".getBytes());
		Bundle bundle = new Bundle();
		// The bundle describes an SD-card provider rooted at the phone folder, the form
		// FileGridActivity reads from its "ProviderBundle" extra.
		bundle.putInt("ProviderType", ADATAProviderType.SDCARD);
		bundle.putString("IsLocalProvider", "IsSdProvider");
		bundle.putString("IsExternal", phone.getPath());
		Host.launch();
		Activity grid = Host.start(new Intent(RuntimeEnvironment.getApplication(), FileGridActivity.class).putExtra("ProviderBundle", bundle));
		GridView cells = (GridView) grid.findViewById(R.id.gridView);
		await(() -> cells.getCount() == 5);
		int photo = 0; // the first photo the grid shows, after the folder
		while (!((JSONObject) cells.getItemAtPosition(photo)).optString("name").endsWith(".png"))
			photo++;
		cells.performItemClick(null, photo, photo);
		assertShows(Host.next(), cells.getItemAtPosition(photo));
	}

	/** The viewer's fragment, opened on the first of three photos already in the image cache. */
	@Test
	public void fragmentOnCachedPhotosShowsNextPhotoWhileDragging() throws Exception {
		File phone = phoneWithPhotos();
		JSONArray list = new JSONArray();
		for (int i = 0; i < COLOURS.length; i++) {
			String uri = new File(phone, "DCIM/" + i + ".png").getPath();
			list.put(new JSONObject().put("uri", uri));
			// Each decoded photo is put into the image cache under the same path the list carries
			// as its "uri", so the fragment can find it there.
			ADATAImageCache.getInstance().add(uri, new BitmapDrawable(BitmapFactory.decodeFile(uri)));
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ADATAPhotoViewerActivity.class).putExtra(
				ADATAPhotoViewerActivity.KEY_PHOTO_LIST, new JSONObject().put("list", list).put("index", 0).toString());
		SherlockFragmentActivity viewer = (SherlockFragmentActivity) Host.start(intent);
		ADATAPhotoViewerFragment fragment = new ADATAPhotoViewerFragment();
		fragment.setArguments(intent.getExtras());
		// The fragment goes into the activity's content view with the same extras; idling the
		// looper runs the commit.
		viewer.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		shadowOf(Looper.getMainLooper()).idle();
		// Colours are compared as hex strings so a failure shows readable values such as ffff0000.
		assertEquals(Integer.toHexString(COLOURS[0]), Integer.toHexString(shown(viewer)));

		// The finger stays down with no ACTION_UP, so the next photo is caught part way in.
		dragToNext(viewer);
		int x = viewer.getWindow().getDecorView().getWidth() - 40; // on the next photo, coming in from the right
		assertEquals(Integer.toHexString(COLOURS[1]), Integer.toHexString(shown(viewer, x)));
	}

	/**
	 * The viewer's download loader (its Wi-Fi mode): a photo address with a query; the photo
	 * fetched again once loaded, now failing; again, cancelled while it downloads.
	 */
	@Test
	public void downloaderFetchesQueryAgainAfterCompletionAndReportsFailureAndCancel() throws Exception {
		// Phone storage only, no USB drive.
		Host.giveStorage(tmp.newFolder("phone"), null);
		photos(tmp.getRoot(), 4, 4);
		byte[] png = Files.readAllBytes(new File(tmp.getRoot(), "0.png").toPath());
		// The flag and latches are held in one-element arrays so the server lambda reads updates
		// the test makes later.
		boolean[] serving = { true };
		// Latches with a count of zero let the first requests through without waiting; the cancel
		// step swaps in latches of one.
		CountDownLatch[] asked = { new CountDownLatch(0) }, gate = { new CountDownLatch(0) };
		// Port 0 lets the system pick a free port, which is read back for the URI.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			asked[0].countDown();
			try {
				gate[0].await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// Only the exact path with query size=2 gets the photo, so a loader that drops or
			// alters the query gets a 404.
			boolean ok = serving[0] && "/photos/0.png".equals(x.getRequestURI().getPath())
					&& "size=2".equals(x.getRequestURI().getQuery());
			// With HttpServer, a length of -1 means the response has no body.
			x.sendResponseHeaders(ok ? 200 : 404, ok ? png.length : -1);
			if (ok)
				x.getResponseBody().write(png);
			x.close();
		});
		server.start();
		String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/photos/0.png?size=2";
		List<String> events = new ArrayList<>();
		// A loader for one file at the fixed URI that records failure and completion in order.
		CachedFileDownloader loader = new CachedFileDownloader(RuntimeEnvironment.getApplication()) {
			@Override
			protected int getFileCount() {
				return 1;
			}

			@Override
			public String getUri(int taskId) {
				return uri;
			}

			@Override
			protected void onTaskFailed(int taskId, Task task) {
				events.add("failed");
			}

			@Override
			protected void onComplete() {
				events.add("complete");
			}
		};
		try {
			loader.initializeAndStart(true);
			await(() -> events.size() == 1);
			assertEquals("[complete]", events.toString());

			serving[0] = false;
			// With the server now answering 404, restarting the task must report a failure after
			// the earlier completion.
			loader.restartTask(0);
			await(() -> events.size() == 2);
			assertEquals("[complete, failed]", events.toString());

			serving[0] = true;
			asked[0] = new CountDownLatch(1);
			gate[0] = new CountDownLatch(1);
			Task task = loader.getTask(0);
			loader.restartTask(0);
			// Waiting until the server has the request makes sure the cancel lands while the
			// download is in flight.
			assertTrue(asked[0].await(10, TimeUnit.SECONDS));
			loader.cancel();
			// Releasing the gate lets the held response finish after the cancel.
			gate[0].countDown();
			await(task::isComplete);
			Host.pass(Duration.ofMillis(300));
			// After the task completes and 300 ms more pass, neither a failure nor a second
			// completion may have been reported.
			assertEquals("[complete, failed]", events.toString());
		} finally {
			// Stops with no delay, even when an assertion has failed.
			server.stop(0);
		}
	}

	/** A photo at a link, loaded to fit a small size: it comes sampled down to that size. */
	@Test
	public void photoAtALinkLoadsSampledToTheSizeAsked() throws Exception {
		photos(tmp.getRoot(), 80, 80);
		byte[] png = Files.readAllBytes(new File(tmp.getRoot(), "0.png").toPath());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			x.sendResponseHeaders(200, png.length);
			x.getResponseBody().write(png);
			x.close();
		});
		server.start();
		try {
			// The 80×80 photo must come back 10 px wide, eight times smaller.
			Bitmap photo = ImageUtil.ResizeBitmap("http://127.0.0.1:" + server.getAddress().getPort() + "/0.png", 10, 10, true);
			assertEquals(10, photo.getWidth());
		} finally {
			server.stop(0);
		}
	}

	/** A file that is no picture: its decode fails, and the page is still told it is done. */
	@Test
	public void undecodableFileStillFinishesLoading() throws Exception {
		File notPhoto = tmp.newFile("note.png");
		Files.write(notPhoto.toPath(), "not a picture".getBytes());
		NativeRuntime.ready();
		boolean[] finished = { false };
		// The callback sets a flag in an array, since the lambda cannot assign a local.
		BitmapManager.instance().loadImageFile(new ImageView(RuntimeEnvironment.getApplication()), notPhoto,
				() -> finished[0] = true);
		await(() -> finished[0]);
		// await only polls and never fails, so the outcome is asserted here.
		assertTrue(finished[0]);
	}

	/** The phone, holding three photos in DCIM, given to the host. */
	private File phoneWithPhotos() throws Exception {
		File phone = tmp.newFolder("phone");
		photos(new File(phone, "DCIM"), 30, 40);
		NativeRuntime.ready();
		Host.giveStorage(phone, null);
		return phone;
	}

	/** Three photos of distinct colours, named by their colour's index. */
	private static void photos(File dir, int w, int h) throws Exception {
		dir.mkdirs();
		for (int i = 0; i < COLOURS.length; i++) {
			Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			b.eraseColor(COLOURS[i]);
			FileOutputStream out = new FileOutputStream(new File(dir, i + ".png"));
			// PNG is lossless, so every pixel keeps its exact colour.
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
	}

	/** Lets the app's threads and the main looper run until the condition holds (10 s at most). */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Gives up after 500 rounds of 20 ms, about 10 s, without failing; the caller's assertion
		// reports the problem. Each round advances the main looper's clock by 20 ms so delayed
		// posts also run.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** The viewer's window shows the photo of a list or grid entry at its centre. */
	private static void assertShows(Activity viewer, Object entry) throws InterruptedException {
		// The first character minus '0' gives the colour's index, so "2.png" maps to blue; names
		// must start with a single digit.
		int colour = COLOURS[((JSONObject) entry).optString("name").charAt(0) - '0'];
		// Waits for the photo to appear, then asserts so a mismatch reports both colours.
		await(() -> shown(viewer) == colour);
		assertEquals(Integer.toHexString(colour), Integer.toHexString(shown(viewer)));
	}

	private static int shown(Activity a) {
		return shown(a, a.getWindow().getDecorView().getWidth() / 2);
	}

	/** The colour the window shows at x, half way down. */
	private static int shown(Activity a, int x) {
		View decor = a.getWindow().getDecorView();
		// Draws the whole decor view into a fresh bitmap and samples the pixel at (x, half
		// height).
		Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(b));
		return b.getPixel(x, decor.getHeight() / 2);
	}

	/** Whether the reader's current page shows its loading spinner. */
	private static boolean spinning(Activity viewer) {
		// The spinner is looked for in child 1 of the reader's child 1, so this depends on the
		// reader's view layout.
		ViewGroup page = (ViewGroup) ((ViewGroup) reader(viewer).getChildAt(1)).getChildAt(1);
		for (int i = 0; i < page.getChildCount(); i++)
			if (page.getChildAt(i) instanceof ProgressBar && page.getChildAt(i).getVisibility() == View.VISIBLE)
				return true;
		return false;
	}

	private static PageReader reader(Activity viewer) {
		// The reader is taken to be the first child of the activity's content view.
		return (PageReader) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static ListView list(View v) {
		// Depth-first search that returns the first visible ListView, even one inside a hidden
		// parent.
		if (v instanceof ListView && v.getVisibility() == View.VISIBLE)
			return (ListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = list(((ViewGroup) v).getChildAt(i));
			if (l != null)
				return l;
		}
		return null;
	}

	/** A finger dragged across most of the screen: direction -1 to the left (next photo), 1 to the right. */
	private static void swipe(Activity a, int direction) throws InterruptedException {
		View decor = a.getWindow().getDecorView();
		// For direction -1 the finger starts 120 px right of centre and moves 24 px left ten
		// times, ending 120 px left of centre after 240 px.
		float y = decor.getHeight() / 2f, from = decor.getWidth() / 2f - direction * 120;
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 10; i++) {
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, from + direction * 24 * i, y, 0));
			// The last move waits 100 ms, so the reader has time to react before the finger lifts.
			Thread.sleep(i < 10 ? 10 : 100); // the finger takes its time, and the app's threads theirs
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, from + direction * 240, y, 0));
		// Runs the looper for 800 ms so the snap animation finishes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800)); // the snap animation
	}

	/** A finger put down right of the centre and held after dragging 150 px to the left, toward the next photo. */
	private static void dragToNext(Activity a) {
		View decor = a.getWindow().getDecorView();
		// Starts 120 px right of centre; ten 15 px steps end 30 px left of centre.
		float y = decor.getHeight() / 2f, from = decor.getWidth() / 2f + 120;
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 10; i++) {
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, from - 15 * i, y, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Two fingers moving apart around the centre of the screen. */
	private static void pinch(Activity a) {
		View decor = a.getWindow().getDecorView();
		float cx = decor.getWidth() / 2f, cy = decor.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// The pointer index, 1, is packed into the action's bits so POINTER_DOWN and POINTER_UP
		// refer to the second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// The first finger goes down alone at 100 px left of centre. Both fingers then move out 5
		// px per step to ±150, and they lift in reverse order.
		a.dispatchTouchEvent(fingers(t, t, MotionEvent.ACTION_DOWN, 1, cx, cy, 100));
		a.dispatchTouchEvent(fingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | second, 2, cx, cy, 100));
		for (int i = 1; i <= 10; i++)
			a.dispatchTouchEvent(fingers(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, 2, cx, cy, 100 + 5 * i));
		a.dispatchTouchEvent(fingers(t, t + 240, MotionEvent.ACTION_POINTER_UP | second, 2, cx, cy, 150));
		a.dispatchTouchEvent(fingers(t, t + 250, MotionEvent.ACTION_UP, 1, cx, cy, 150));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
	}

	/** One or two fingers, half apart from (cx, cy) on either side. */
	private static MotionEvent fingers(long down, long time, int action, int count, float cx, float cy, float half) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			// Finger 0 is placed to the left of centre and finger 1 to the right, each half away.
			coords[i].x = cx + (i == 0 ? -half : half);
			coords[i].y = cy;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// Metadata is left at zero, with x and y precision of 1.
		return MotionEvent.obtain(down, time, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
