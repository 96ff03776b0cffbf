/*
 * Robolectric tests of the side drawer. One test checks that each storage given to Host gets a row
 * with its free and total space, and that the row opens a CatalogActivity for that storage.
 * Another checks that storage rows scrolled out and back in still show their capacity view. A
 * third checks that MenuDrawerInstance, asked by a second activity for a layout and rotation it
 * already holds, binds the drawer and content to that activity.
 */
package com.alderix.otg.ui.menudrawer;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.alderix.otg.R;

import com.alderix.otg.host.Host;
import com.alderix.otg.ui.catalog.CatalogActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuDrawerInstanceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void eachStorageHasARowWithItsSpaceThatOpensItsCatalog() throws Exception {
		File usb = tmp.newFolder("drawerstick");
		Host.giveStorage(tmp.newFolder("phone"), usb);
		// a 64 GB stick with 50 GB free, in 4 KiB blocks
		ShadowStatFs.registerStats(usb, 16 << 20, 50 << 18, 50 << 18);
		Activity catalog = Host.launch();
		String rows = String.join("\n", Host.screen(catalog.getWindow().getDecorView()));
		// The expected sizes follow from the stats registered above: 50<<18 is 13,107,200 blocks
		// of 4 KiB, which is 50 GiB free, and 16<<20 is 16,777,216 blocks, which is 64 GiB total.
		assertTrue(rows, rows.contains("row: [menu_item_image] | drawerstick | 50GB |  /  | 64GB"));
		// The phone's sizes come from the real temporary folder, so only their shape is matched;
		// (?s) lets .* run across the joined lines.
		assertTrue(rows, rows.matches("(?s).*row: \\[menu_item_image\\] \\| local \\| \\d+[KMG]B \\|  /  \\| \\d+[KMG]B.*"));

		Host.tapRow(catalog.getWindow().getDecorView(), "drawerstick");
		Activity onStick = Host.next();
		assertEquals(CatalogActivity.class, onStick.getClass());
		// The stick's name as a line of its own marks the new catalog as opened on the stick.
		assertTrue(Host.screen(onStick.getWindow().getDecorView()).contains("drawerstick"));

		Host.tapRow(onStick.getWindow().getDecorView(), "local");
		List<String> onPhone = Host.screen(Host.next().getWindow().getDecorView());
		// Drawer rows name every storage only inside their "row: " lines, so an exact
		// "drawerstick" line would mean the phone's catalog still shows the stick.
		assertTrue(onPhone.toString(), onPhone.contains("local") && !onPhone.contains("drawerstick"));
	}

	@Test
	public void storageRowsScrolledBackIntoTheDrawerStillShowTheirSpace() throws Exception {
		Host.giveStorage(tmp.newFolder("phone"), tmp.newFolder("stick1"));
		// Five more sticks make the drawer longer than its height, so scrolling by one height
		// moves rows out and recycles their views.
		for (int i = 2; i <= 6; i++)
			Host.plugUsb(tmp.newFolder("stick" + i));
		Activity catalog = Host.launch();
		ListView drawer = (ListView) catalog.findViewById(R.id.menulist);
		// down to Transmission and Setting, then back up to the sticks: the rows are recycled
		drawer.scrollListBy(drawer.getHeight());
		shadowOf(Looper.getMainLooper()).idle();
		// Without a real scroll here, the check below would never see a recycled row.
		assertTrue(drawer.getFirstVisiblePosition() > 0);
		drawer.scrollListBy(-drawer.getHeight());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, drawer.getFirstVisiblePosition());
		for (int i = 0; i < drawer.getChildCount(); i++) {
			View row = drawer.getChildAt(i);
			String name = ((TextView) row.findViewById(R.id.menu_item_text)).getText().toString();
			// Only the sticks' rows are checked; the local row and the other rows are skipped.
			if (name.startsWith("stick"))
				assertEquals(name, View.VISIBLE, row.findViewById(R.id.menu_storage_capacity).getVisibility());
		}
	}

	@Test
	public void anActivityAskingForACachedLayoutGetsItsOwnDrawerAndContent() throws Exception {
		Host.giveStorage(tmp.newFolder("phone"), null);
		Activity catalog = Host.launch();
		// the catalog's layout and rotation already have the catalog's drawer
		Activity other = Robolectric.buildActivity(SherlockFragmentActivity.class).setup().get();
		// The same layout and rotation as the catalog's should hit the cached drawer; the asserts
		// require it to be rebound to the new activity.
		MenuDrawerInstance.getInstance().createMenuDrawer(other, R.layout.activity_catalog,
				catalog.getWindowManager().getDefaultDisplay().getRotation());
		assertSame(other, MenuDrawerInstance.getInstance().getCurrentMenuDrawer().getContext());
		assertNotNull(other.findViewById(R.id.catalog_photo));
	}
}
