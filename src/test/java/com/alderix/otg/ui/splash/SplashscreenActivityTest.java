package com.alderix.otg.ui.splash;

import android.app.Activity;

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
public class SplashscreenActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void launcherHandsOverToCatalogWithTilesAndDrawer() throws Exception {
		Host.giveStorage(tmp.newFolder("phone"), null);
		Activity shown = Host.launch();
		assertEquals(CatalogActivity.class, shown.getClass());
		List<String> screen = Host.screen(shown.getWindow().getDecorView());
		for (String tile : new String[] { "[catalog_photo]", "[catalog_music]", "[catalog_video]",
				"[catalog_document]", "[catalog_file_manager]" })
			assertTrue(tile, screen.contains(tile));
		String rows = String.join("\n", screen);
		assertTrue(rows, rows.matches("(?s).*row: \\[menu_item_image\\] \\| local \\| \\d+[KMG]B \\|  /  \\| \\d+[KMG]B.*"));
		assertTrue(rows, rows.contains("row: [menu_item_image] | Transmission"));
		assertTrue(rows, rows.contains("row: [menu_item_image] | Setting"));
	}
}
