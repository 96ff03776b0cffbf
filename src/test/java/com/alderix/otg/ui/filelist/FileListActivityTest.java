/*
 * Robolectric tests that drive the file manager the way a user would, through the Taps helpers,
 * and check both the rows on screen and the files on disk. Before each test, fresh temporary phone
 * and USB folders are filled and handed to Host. Each test then launches the app, opens the file
 * manager on one storage and taps rows, menu items, dialogs and the folder chooser. After each
 * step settle() lets the app's threads finish. A few tests build ListEntryView, the thumbnail
 * worker and JSONList directly. The field files is shared with the helpers search() and checks(),
 * so it must be set before they run.
 */
package com.alderix.otg.ui.filelist;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alderix.otg.R;
import com.alderix.otg.TestFiles;
import com.alderix.otg.host.Host;
import com.alderix.otg.ui.asyncdownloader.AsyncTaskArea;
import com.alderix.otg.utils.jsonutils.JSONList;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.alderix.otg.ui.filelist.Taps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileListActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Both folders are made anew for every test by the TemporaryFolder rule, so no test sees
	 * another's changes.
	 */
	File phone, usb;
	FileListActivity files;

	/** The phone holds Docs/b.txt and c.txt; the USB drive Music/ and u.txt. */
	@Before
	public void phoneAndDrive() throws Exception {
		phone = tmp.newFolder("phone");
		// newFolder() with no name gets a generated name, so only the phone folder has a fixed
		// name.
		usb = tmp.newFolder();
		// write() creates the missing Docs parent before writing b.txt.
		write(new File(phone, "Docs/b.txt"), "b");
		write(new File(phone, "c.txt"), "c");
		write(new File(usb, "u.txt"), "u");
		new File(usb, "Music").mkdirs();
		// The phone folder is passed first and the drive second; the drawer rows that
		// fileManager() taps are matched by these folders' absolute paths.
		Host.giveStorage(phone, usb);
	}

	@Test
	public void browseIntoAFolderOpenAFileAndGoBackToTheRootAndOut() throws Exception {
		files = fileManager(Host.launch(), phone);
		assertEquals(Arrays.asList("Docs", "c.txt"), rows(files));
		tap(files, "Docs");
		assertEquals(Arrays.asList("b.txt"), rows(files));
		assertEquals("Docs", files.getActionBar().getTitle());

		tap(files, "b.txt");
		// The view intent is taken from the application's record of started activities, so no
		// viewer needs to exist.
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new File(phone, "Docs/b.txt")), view.getData());
		// The MIME type comes from the .txt extension.
		assertEquals("text/plain", view.getType());

		// The first Back leaves Docs for the root; only the second Back, at the root, finishes the
		// activity.
		back(files);
		assertEquals(Arrays.asList("Docs", "c.txt"), rows(files));
		assertEquals("File Manager", files.getActionBar().getTitle());
		assertFalse(files.isFinishing());
		back(files);
		assertTrue(files.isFinishing());
	}

	@Test
	public void selectOneThenSelectAllAndUnselectFromTheSpinner() throws Exception {
		files = fileManager(Host.launch(), phone);
		// In select mode a tap toggles a row's box instead of opening the entry.
		menu(files, R.id.select);
		tap(files, "c.txt");
		Spinner spinner = (Spinner) files.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_spinner);
		assertEquals("1 selected", selected(spinner));
		// checks() lists the rows in screen order, Docs then c.txt, so only the second box is
		// ticked.
		assertEquals(Arrays.asList(false, true), checks());

		pick(spinner, "Select all");
		assertEquals("2 selected", selected(spinner));
		assertEquals(Arrays.asList(true, true), checks());
		pick(spinner, "Unselect all");
		assertEquals("0 selected", selected(spinner));
		assertEquals(Arrays.asList(false, false), checks());
	}

	@Test
	public void newFolderRenameAndDeleteWithTheConfirmDialog() throws Exception {
		files = fileManager(Host.launch(), phone);
		menu(files, R.id.new_folder);
		answer("New");
		assertTrue(new File(phone, "New").isDirectory());
		// sorted() uses String order, where capitals come first: "Docs" < "New" < "c.txt". This
		// makes the check independent of where the app places the new folder.
		assertEquals(Arrays.asList("Docs", "New", "c.txt"), sorted(rows(files)));

		menu(files, R.id.select);
		tap(files, "c.txt");
		menu(files, R.id.rename);
		answer("d.txt");
		// The renamed file keeps its content, "c".
		assertEquals("c", read(new File(phone, "d.txt")));
		assertEquals(Arrays.asList("Docs", "New", "d.txt"), sorted(rows(files)));

		menu(files, R.id.select);
		tap(files, "New");
		tap(files, "d.txt");
		menu(files, R.id.delete);
		// A confirm dialog has no text field, so null presses its positive button without typing.
		answer(null);
		// Docs is left on disk as well as on screen; the non-empty New-less listing shows both
		// selected entries went.
		assertEquals(Arrays.asList("Docs"), Arrays.asList(phone.list()));
		assertEquals(Arrays.asList("Docs"), rows(files));
	}

	/** A file named without a dot renames, also where the app's working folder holds one of that name (as "/" holds init on a phone). */
	@Test
	public void aFileNamedWithoutADotRenames() throws Exception {
		write(new File(phone, "notes"), "n");
		// A relative File resolves against the JVM's working folder, so a second file named notes
		// exists there while the phone's notes is renamed. deleteOnExit removes it only when the
		// JVM ends.
		File here = new File("notes").getAbsoluteFile();
		write(here, "");
		here.deleteOnExit();
		files = fileManager(Host.launch(), phone);
		menu(files, R.id.select);
		tap(files, "notes");
		menu(files, R.id.rename);
		answer("memo");
		assertEquals("n", read(new File(phone, "memo")));
	}

	/** Sorts by date and by name; a folder picked from the sorted listing is deleted. */
	@Test
	public void sortByNameAndByDateAndDeleteASortedFolder() throws Exception {
		write(new File(phone, "z.txt"), "z");
		write(new File(phone, "a.txt"), "a");
		// Only the three files get set times, z oldest, then c, then a. Docs keeps its own time.
		new File(phone, "z.txt").setLastModified(1000000000000L);
		new File(phone, "c.txt").setLastModified(1100000000000L);
		new File(phone, "a.txt").setLastModified(1200000000000L);
		files = fileManager(Host.launch(), phone);
		menu(files, R.id.sort);
		// Item 1 of the sort dialog gives Docs first, then z, c, a, from oldest to newest. Item 0,
		// below, gives name order.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		settle();
		assertEquals(Arrays.asList("Docs", "z.txt", "c.txt", "a.txt"), rows(files));
		menu(files, R.id.sort);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		settle();
		assertEquals(Arrays.asList("Docs", "a.txt", "c.txt", "z.txt"), rows(files));
		menu(files, R.id.select);
		// Docs still holds b.txt, so this deletes a non-empty folder.
		tap(files, "Docs");
		menu(files, R.id.delete);
		answer(null);
		assertFalse(new File(phone, "Docs").exists());
	}

	/** Sorting or searching in a folder that has gone meanwhile (its drive taken out) shows it empty. */
	@Test
	public void sortAndSearchInAFolderThatHasGoneShowNothing() throws Exception {
		File docs = new File(phone, "Docs"), gone = new File(phone, "Gone");
		files = fileManager(Host.launch(), phone);
		tap(files, "Docs");
		// Renaming Docs away while it is open stands in for a drive taken out; the listing still
		// points at the old path.
		docs.renameTo(gone);
		menu(files, R.id.sort);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		settle();
		assertEquals(Collections.emptyList(), rows(files));
		// Docs is back, so a search there finds b.txt. Once it is renamed away again, the same
		// kind of search must show nothing.
		gone.renameTo(docs);
		search("b");
		assertEquals(Arrays.asList("b.txt"), rows(files));
		docs.renameTo(gone);
		search("b.");
		assertEquals(Collections.emptyList(), rows(files));
	}

	@Test
	public void searchListsTheMatchesInTheCurrentFolderOnly() throws Exception {
		// c2.txt lies inside Docs, one level below the root.
		write(new File(phone, "Docs/c2.txt"), "c2");
		files = fileManager(Host.launch(), phone);
		search("c");
		// At the root, "c" matches "Docs" (it contains c) and c.txt, but not Docs/c2.txt.
		assertEquals(Arrays.asList("Docs", "c.txt"), rows(files));
		tap(files, "Docs");
		search("c");
		assertEquals(Arrays.asList("c2.txt"), rows(files));
	}

	@Test
	public void moveToAFolderPickedInTheChooser() throws Exception {
		files = fileManager(Host.launch(), phone);
		menu(files, R.id.select);
		tap(files, "c.txt");
		menu(files, R.id.move);
		// In the chooser, Docs is tapped and then the move button; the chooser's result goes back
		// to the file list.
		choose(files, R.id.btn_move, "Docs");
		settle();
		assertEquals("c", read(new File(phone, "Docs/c.txt")));
		assertFalse(new File(phone, "c.txt").exists());
		assertEquals(Arrays.asList("Docs"), rows(files));
	}

	@Test
	public void onTheUsbDriveBrowseNewFolderRenameMoveAndDelete() throws Exception {
		files = fileManager(Host.launch(), usb);
		assertEquals(Arrays.asList("Music", "u.txt"), rows(files));
		tap(files, "Music");
		assertEquals("Music", files.getActionBar().getTitle());
		// Music was created empty, so it lists no rows.
		assertEquals(Collections.emptyList(), rows(files));
		back(files);
		assertEquals(Arrays.asList("Music", "u.txt"), rows(files));

		menu(files, R.id.new_folder);
		answer("New");
		menu(files, R.id.select);
		tap(files, "u.txt");
		menu(files, R.id.rename);
		answer("v.txt");
		assertEquals(Arrays.asList("Music", "New", "v.txt"), sorted(rows(files)));
		menu(files, R.id.select);
		tap(files, "v.txt");
		menu(files, R.id.move);
		choose(files, R.id.btn_move, "Music");
		settle();
		assertEquals("u", read(new File(usb, "Music/v.txt")));
		// v.txt now lives in Music, so the root holds only Music and New.
		assertEquals(Arrays.asList("Music", "New"), sorted(rows(files)));

		menu(files, R.id.select);
		tap(files, "Music");
		menu(files, R.id.delete);
		answer(null);
		// Music is deleted while still holding v.txt.
		assertEquals(Arrays.asList("New"), Arrays.asList(usb.list()));
		assertEquals(Arrays.asList("New"), rows(files));
		back(files);
		assertTrue(files.isFinishing());
	}

	/** A found file carries its path, as listed files do: it opens and can be deleted. */
	@Test
	public void aFoundFileOpensAndDeletes() throws Exception {
		files = fileManager(Host.launch(), phone);
		// "c." matches c.txt but not Docs.
		search("c.");
		assertEquals(Arrays.asList("c.txt"), rows(files));
		tap(files, "c.txt");
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The found row opens with the file's full path, just as a listed row does.
		assertEquals(Uri.fromFile(new File(phone, "c.txt")), view.getData());
		menu(files, R.id.select);
		tap(files, "c.txt");
		menu(files, R.id.delete);
		answer(null);
		assertFalse(new File(phone, "c.txt").exists());
	}

	/** After a chooser result at the root (once browsed, its path is ""), the root is listed and Back leaves. */
	@Test
	public void aChooserResultAtTheRootKeepsTheRoot() throws Exception {
		files = fileManager(Host.launch(), phone);
		// Going into Docs and back leaves the root's path empty rather than unset, which is the
		// case under test.
		tap(files, "Docs");
		back(files);
		menu(files, R.id.select);
		tap(files, "c.txt");
		menu(files, R.id.move);
		// Cancel returns a result too, and the list must then still show the root.
		choose(files, R.id.btn_cancel);
		settle();
		assertEquals(Arrays.asList("Docs", "c.txt"), rows(files));
		assertEquals("File Manager", files.getActionBar().getTitle());
		back(files);
		assertTrue(files.isFinishing());
	}

	/** The file list's and the chooser's rows show their names in the text_color colour. */
	@Test
	public void rowsShowTheirNamesInTheTextColour() throws Exception {
		files = fileManager(Host.launch(), phone);
		int colour = files.getResources().getColor(R.color.text_color);
		// nameColour() reads the first row's last child, where the name sits.
		assertEquals(colour, nameColour(list(fragment(files).getView())));
		menu(files, R.id.select);
		tap(files, "c.txt");
		menu(files, R.id.move);
		// Host.next() returns the chooser that the move menu started.
		FragmentActivity chooser = (FragmentActivity) Host.next();
		settle();
		assertEquals(Arrays.asList("Docs"), rows(chooser));
		assertEquals(colour, nameColour(list(chooser.findViewById(R.id.folder_list))));
	}

	/** A row showing a selected entry, bound again to an unselected one, has its box unticked. */
	@Test
	public void aRowBoundAgainToAnUnselectedEntryIsUnticked() throws Exception {
		files = fileManager(Host.launch(), phone);
		// The row is built outside any list, so setFileEntry can be called on it directly.
		ListEntryView row = new ListEntryView(files);
		JSONObject selected = new JSONObject().put("name", "Docs").put("isDirectory", true).put("isSelect", true);
		// The unselected entry has no isSelect key at all.
		JSONObject unselected = new JSONObject().put("name", "c.txt").put("isDirectory", true);
		row.setFileEntry(selected);
		// Binding again must clear the box left ticked by the selected entry.
		row.setFileEntry(unselected);
		assertFalse(row.mCheckBox.isChecked());
		// The same check runs through the overload that also takes a position.
		row.setFileEntry(selected, 0);
		row.setFileEntry(unselected, 1);
		assertFalse(row.mCheckBox.isChecked());
	}

	/** A thumbnail asked for by a file uri is made from the file the uri names. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aThumbnailAskedForByAFileUriIsMade() throws Exception {
		files = fileManager(Host.launch(), phone);
		String uri = Uri.fromFile(TestFiles.image(phone, "p.png")).toString();
		// The worker takes one JSON string holding the file uri and its MIME type, and runs on the
		// limited executor.
		AsyncTaskArea.getInstance().createNewWorkerTask().executeOnExecutor(AsyncTaskArea.LIMITED_TASK_EXECUTOR,
				new JSONObject().put("uri", uri).put("mime", "image/png").toString());
		// The memory cache is keyed by the uri string; until() polls it for up to 10 s.
		until(() -> AsyncTaskArea.getInstance().getBitmapFromMemoryCache(uri) != null);
	}

	/** The lists' JSONList sees an added entry in its size and iteration, and none after clear. */
	@Test
	public void aJsonListSeesWhatIsAddedAndCleared() throws Exception {
		JSONObject b = new JSONObject().put("name", "b.txt");
		// The list wraps an array that already holds a.txt, so after add its size is 2.
		JSONList list = new JSONList(new JSONArray().put(new JSONObject().put("name", "a.txt")));
		list.add(b);
		assertEquals(2, list.size());
		List<String> names = new ArrayList<String>();
		for (JSONObject entry : list)
			names.add(entry.optString("name"));
		assertEquals(Arrays.asList("a.txt", "b.txt"), names);
		list.clear();
		assertEquals(0, list.size());
		assertFalse(list.iterator().hasNext());
	}

	/**
	 * The lists' JSONList inserts, removes and takes a new array in step, answers for what it holds,
	 * and refreshes its resource after deletions.
	 */
	@Test
	public void aJsonListInsertsRemovesTakesANewArrayAndRefreshesItsResource() throws Exception {
		JSONObject a = new JSONObject().put("name", "a"), b = new JSONObject().put("name", "b"), c = new JSONObject().put("name", "c");
		// A null array gives an empty list.
		JSONList list = new JSONList(null);
		assertTrue(list.isEmpty());
		list.add(a);
		list.add(c);
		// Inserting at index 1 puts b between a and c.
		list.add(1, b);
		assertEquals(Arrays.asList(a, b, c), new ArrayList<JSONObject>(list));
		assertEquals(b, list.get(1));
		assertEquals(1, list.indexOf(b));
		assertTrue(list.contains(c) && list.containsAll(Arrays.asList(a, c)));
		// subList(1, 3) takes the entries at indexes 1 and 2, b and c.
		assertEquals(Arrays.asList(b, c), list.subList(1, 3));
		assertEquals(Arrays.asList(a, b, c), Arrays.asList(list.toArray(new JSONObject[0])));
		list.remove(0);
		assertEquals(b, list.get(0));
		// addList replaces the contents: after it, size is 1 and the only entry is a.
		list.addList(new JSONArray().put(a));
		assertEquals(1, list.size());
		assertEquals(a, list.iterator().next());

		JSONObject resource = new JSONObject().put("list", new JSONArray().put(a).put(b));
		list = new JSONList(resource.getJSONArray("list"));
		list.setResource(resource);
		// deleteList removes a from the array that the resource holds under "list".
		list.deleteList(Arrays.asList(a));
		assertEquals(b, list.refreshArray().getJSONArray("list").get(0));
		// The resource's own array shrank to one entry, so the deletion reached it and not just
		// the list.
		assertEquals(1, resource.getJSONArray("list").length());
	}

	static void write(File f, String text) throws Exception {
		// Creates missing folders such as Docs; every file written here lies inside a folder.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	static List<String> sorted(List<String> rows) {
		// Sorts the given list in place and returns that same list.
		Collections.sort(rows);
		return rows;
	}

	/** Types the query into the action bar's search view and submits it. */
	void search(String query) throws Exception {
		// true submits the query as well as typing it, and settle() waits for the listing.
		fragment(files).searchView.setQuery(query, true);
		settle();
	}

	/** Types the text (if any) into the dialog shown and taps its positive button. */
	static void answer(String text) throws Exception {
		// The latest dialog is the one the last menu tap opened.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (text != null)
			((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** What the selection spinner shows. */
	static String selected(Spinner spinner) {
		// The spinner's collapsed view at position 0 shows the count text.
		return ((TextView) spinner.getAdapter().getView(0, null, spinner)).getText().toString();
	}

	/** Opens the spinner's drop-down and taps the entry. */
	static void pick(Spinner spinner, String entry) throws Exception {
		// The loop goes on after a match, so every entry with that text gets tapped.
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			TextView item = (TextView) spinner.getAdapter().getDropDownView(i, null, spinner).findViewById(R.id.selectItem);
			if (item.getText().toString().equals(entry))
				item.performClick();
		}
		settle();
	}

	/** The rows' check boxes, as shown. */
	List<Boolean> checks() {
		// Uses the field files, so it may only run after a test has set it.
		ListView list = list(fragment(files).getView());
		List<Boolean> checked = new ArrayList<Boolean>();
		for (int i = 0; i < list.getCount(); i++) {
			ListEntryView row = (ListEntryView) list.getAdapter().getView(i, null, list);
			// A hidden box counts as unticked, even if it is checked.
			checked.add(row.mCheckBox.getVisibility() == View.VISIBLE && row.mCheckBox.isChecked());
		}
		return checked;
	}

	/** The colour of the first row's name. */
	static int nameColour(ListView list) {
		// A fresh row is built for position 0 rather than taking one already on screen.
		ViewGroup row = (ViewGroup) list.getAdapter().getView(0, null, list);
		TextView name = (TextView) row.getChildAt(row.getChildCount() - 1);
		// Requiring text makes sure the colour comes from a real name.
		assertTrue(name.getText().length() > 0);
		return name.getCurrentTextColor();
	}
}
