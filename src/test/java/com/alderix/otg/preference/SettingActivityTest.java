/*
 * Opens Settings from the catalog's drawer with only the phone's storage given, then checks the
 * settings screen: it has the USB section and the version row, no text of the Wi-Fi sections
 * appears anywhere on it, and back finishes it and leads to the catalog.
 */
package com.alderix.otg.preference;

import android.app.Activity;
import android.widget.ListView;

import com.alderix.otg.R;
import com.alderix.otg.host.Host;
import com.alderix.otg.ui.catalog.CatalogActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void settingShowsTheVersionWithoutWifiSectionsAndBackReturnsToCatalog() throws Exception {
		Host.giveStorage(tmp.newFolder("phone"), null);
		Activity catalog = Host.launch();
		ListView drawer = (ListView) catalog.findViewById(R.id.menulist);
		// The drawer row is found by its exact printed line; if that label changes, indexOf gives
		// -1 and the click below no longer reaches the Setting row.
		int row = Host.screen(drawer).indexOf("row: [menu_item_image] | Setting");
		// The row view comes from the adapter, so the click does not depend on the list having
		// laid out its children; the position is passed as the id too.
		drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, row);
		Activity settings = Host.next();
		assertEquals(SettingActivity.class, settings.getClass());

		List<String> screen = Host.screen(settings.getWindow().getDecorView());
		// the manifest's versionName, in the USB section; the Wi-Fi sections are gone
		assertTrue(screen.toString(), screen.contains("row: USB") && screen.contains("row: Version | 1.0"));
		for (String wifi : new String[] { "Network", "SSID", "Wi-Fi information", "Status", "Manual" })
			assertTrue(screen.toString(), !String.join("\n", screen).contains(wifi));
		settings.onBackPressed();
		assertTrue(settings.isFinishing());
		assertEquals(CatalogActivity.class, Host.next().getClass());
	}
}
