package com.alderix.otg.ui.catalog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.ListView;

import com.alderix.otg.R;
import com.alderix.otg.aboveLollipop.SAFSDAbsoluteProvider;
import com.alderix.otg.host.Host;
import com.alderix.otg.host.HostSdCard;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import androidx.test.platform.app.InstrumentationRegistry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The card's tree is requested once at launch, and a granted tree is kept for later catalogs and
 * written out when the catalog stops.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogActivitySdCardTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void forgetTree() {
		// the granted tree lives in a static of the app's process; the next test starts without one
		new SAFSDAbsoluteProvider().setExtSDSAFPath(null);
	}

	@Test
	public void sdCardTreeIsAskedForOnceAndTheGrantedTreeIsKept() throws Exception {
		// The card's folder name, sdcard1, is the text its drawer row is found by below.
		HostSdCard.giveStorage(tmp.newFolder("phone"), null, tmp.newFolder("sdcard1"));
		Activity catalog = Host.launch();
		// With a card and no granted tree, launching the catalog starts the tree picker at once.
		Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, ask.getAction());

		// the picker grants the card's tree
		Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "1234-5678:");
		shadowOf(catalog).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(tree));

		// the drawer's row of the card opens a new catalog, which does not ask again
		ListView drawer = (ListView) catalog.findViewById(R.id.menulist);
		int row = 0;
		// Rows read as "row: " plus the icon tag plus the folder name, so only the card's row
		// matches this prefix.
		while (!Host.screen(drawer).get(row).startsWith("row: [menu_item_image] | sdcard1 |"))
			row++;
		drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, row);
		assertEquals(CatalogActivity.class, Host.next().getClass());
		// Null means the new catalog started no second picker, because the granted tree is still
		// held.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// the system stops the old catalog, which saves the tree
		InstrumentationRegistry.getInstrumentation().callActivityOnStop(catalog);
		// The tree is saved as its uri string in the activity's private preferences under
		// "external_sd_context".
		assertEquals(tree.toString(), catalog.getPreferences(Context.MODE_PRIVATE).getString("external_sd_context", null));
	}

	@Test
	public void aCancelledPickerIsNotReopenedWhenTheCatalogComesBackButTheCardsCatalogOffersItAgain() throws Exception {
		HostSdCard.giveStorage(tmp.newFolder("phone"), null, tmp.newFolder("sdcard1"));
		Activity catalog = Host.launch();
		Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, ask.getAction());

		// the user cancels the picker, and the catalog comes back to the front
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(catalog);
		shadowOf(catalog).receiveResult(ask, Activity.RESULT_CANCELED, null);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(catalog);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// the card's own catalog, opened from the drawer, offers the picker again
		Host.tapRow(catalog.getWindow().getDecorView(), "sdcard1");
		assertEquals(CatalogActivity.class, Host.next().getClass());
		// The card's own catalog still has no tree, so it starts the picker again.
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
	}
}
