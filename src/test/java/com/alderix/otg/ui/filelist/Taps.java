package com.alderix.otg.ui.filelist;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alderix.otg.R;
import com.alderix.otg.host.Host;
import com.alderix.otg.ui.menudrawer.MenuStatus;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a user does on the file manager's screens, and waiting for what the app does meanwhile. */
public final class Taps {

	private Taps() {
	}

	/** Runs the main looper until the condition holds. */
	public static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Runs the main looper until the app's own threads (provider calls, copies, thumbnails) have
	 * ended and what they posted has run: the screen as it settles after a tap.
	 */
	public static void settle() throws Exception {
		long end = System.currentTimeMillis() + 10000;
		for (int quiet = 0; quiet < 3; quiet = working() ? 0 : quiet + 1) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the app kept working");
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Whether a thread runs (or, unnamed, is about to run) the providers', copies' or thumbnails' code. */
	private static boolean working() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
			if (thread.getValue().length == 0 && thread.getKey().getName().startsWith("Thread-"))
				return true;
			else if (thread.getKey() != Thread.currentThread())
				for (StackTraceElement frame : thread.getValue())
					for (String code : APP_WORK)
						if (frame.getClassName().startsWith(code))
							return true;
		return false;
	}

	private static final String[] APP_WORK = { "com.alderix.otg.utils.ext.client.", "com.alderix.otg.ADATAProvider.",
			"com.alderix.otg.utils.ext.task.", "com.alderix.otg.downloader.", "com.alderix.otg.ui.asyncdownloader.",
			"com.alderix.otg.storage." };

	/** Taps the drawer row of a storage's folder (or of a row's name); returns what it opens. */
	public static Activity drawer(Activity shown, String path) throws Exception {
		ListView drawer = (ListView) shown.findViewById(R.id.menulist);
		for (int i = 0; i < drawer.getCount(); i++)
			if (((MenuStatus) drawer.getItemAtPosition(i)).getItemPath().equals(path))
				drawer.performItemClick(null, i, 0);
		return Host.next();
	}

	/** Taps the drawer row of a storage, then the catalog's file manager tile. */
	public static FileListActivity fileManager(Activity shown, File storage) throws Exception {
		drawer(shown, storage.getAbsolutePath()).findViewById(R.id.catalog_file_manager).performClick();
		FileListActivity files = (FileListActivity) Host.next();
		settle();
		return files;
	}

	public static FileListFragement fragment(FileListActivity a) {
		return (FileListFragement) a.getSupportFragmentManager().findFragmentByTag("FileListFragement");
	}

	/** The first list view in a view tree. */
	public static ListView list(View v) {
		if (v instanceof ListView)
			return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView found = list(((ViewGroup) v).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/** The file list, or the folder chooser's list. */
	private static ListView list(FragmentActivity a) {
		return list(a instanceof FileListActivity ? fragment((FileListActivity) a).getView() : a.findViewById(R.id.folder_list));
	}

	/** The names the file list (or the chooser) shows; none while it is loading. */
	public static List<String> rows(FragmentActivity a) {
		List<String> rows = new ArrayList<String>();
		for (String line : Host.screen(list(a)))
			rows.add(line.replace("row: ", ""));
		return rows;
	}

	/** Taps the row showing name. */
	public static void tap(FragmentActivity a, String name) throws Exception {
		AdapterView<?> list = list(a);
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (Host.screen(row).contains(name)) {
				View shown = list.getChildAt(i - list.getFirstVisiblePosition());
				list.performItemClick(shown != null ? shown : row, i, 0);
				settle();
				return;
			}
		}
		throw new AssertionError(name + " is not shown");
	}

	/** Taps an item of the action bar's menu. */
	public static void menu(Activity a, int id) throws Exception {
		shadowOf(a).clickMenuItem(id);
		settle();
	}

	public static void back(Activity a) throws Exception {
		Host.back(a);
		settle();
	}

	/**
	 * In the folder chooser the caller started, taps the folders in turn, then the button, and
	 * hands the chooser's result back to the caller; the file list shows "Wait" until it lists
	 * again (a listing may follow that one), a grid no dialog.
	 */
	public static void choose(Activity caller, int button, String... folders) throws Exception {
		FragmentActivity chooser = (FragmentActivity) Host.next();
		settle();
		for (String folder : folders)
			tap(chooser, folder);
		chooser.findViewById(button).performClick();
		assertTrue(chooser.isFinishing());
		shadowOf(caller).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(),
				shadowOf(chooser).getResultIntent());
		until(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}
}
