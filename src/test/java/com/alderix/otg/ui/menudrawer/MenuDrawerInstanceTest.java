package com.alderix.otg.ui.menudrawer;

import android.app.Activity;

import com.alderix.otg.host.Host;
import com.alderix.otg.ui.catalog.CatalogActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
		assertTrue(rows, rows.contains("row: [menu_item_image] | drawerstick | 50GB |  /  | 64GB"));
		assertTrue(rows, rows.matches("(?s).*row: \\[menu_item_image\\] \\| local \\| \\d+[KMG]B \\|  /  \\| \\d+[KMG]B.*"));

		Host.tapRow(catalog.getWindow().getDecorView(), "drawerstick");
		Activity onStick = Host.next();
		assertEquals(CatalogActivity.class, onStick.getClass());
		assertTrue(Host.screen(onStick.getWindow().getDecorView()).contains("drawerstick"));

		Host.tapRow(onStick.getWindow().getDecorView(), "local");
		List<String> onPhone = Host.screen(Host.next().getWindow().getDecorView());
		assertTrue(onPhone.toString(), onPhone.contains("local") && !onPhone.contains("drawerstick"));
	}
}
