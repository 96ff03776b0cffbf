/*
 * Robolectric tests of the splash started from the launcher intent. One test checks that
 * Host.launch lands on CatalogActivity and that its screen shows the five category tiles and the
 * drawer rows for the phone, Transmission and Setting. The other rebuilds the splash as a rotation
 * would during its delay, then checks that exactly one CatalogActivity is started.
 */
package com.alderix.otg.ui.splash;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.alderix.otg.host.Host;
import com.alderix.otg.ui.catalog.CatalogActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
		// Host.screen writes each tile as its view id in brackets.
		for (String tile : new String[] { "[catalog_photo]", "[catalog_music]", "[catalog_video]",
				"[catalog_document]", "[catalog_file_manager]" })
			assertTrue(tile, screen.contains(tile));
		String rows = String.join("\n", screen);
		// The phone's sizes depend on the temporary folder, so only their form is matched.
		assertTrue(rows, rows.matches("(?s).*row: \\[menu_item_image\\] \\| local \\| \\d+[KMG]B \\|  /  \\| \\d+[KMG]B.*"));
		assertTrue(rows, rows.contains("row: [menu_item_image] | Transmission"));
		assertTrue(rows, rows.contains("row: [menu_item_image] | Setting"));
	}

	@Test
	public void aSplashRecreatedByARotationOpensOneCatalog() throws Exception {
		Host.giveStorage(tmp.newFolder("phone"), null);
		Application app = RuntimeEnvironment.getApplication();
		// The intent is resolved from the package manager, so the splash starts as the launcher
		// starts it.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// a screen drawn before, so the splash shows as quickly as on a phone
		Robolectric.buildActivity(Activity.class).setup();
		ActivityController<SplashscreenActivity> splash = Robolectric.buildActivity(SplashscreenActivity.class, launcher).setup();
		// the phone is turned during the splash's delay
		splash.recreate();
		// Real time passes first, then the idled main looper runs whatever the splash posted for
		// after its delay, for both the first and the recreated instance.
		Thread.sleep(3000);
		shadowOf(Looper.getMainLooper()).idle();
		int catalogs = 0;
		// Every started intent is drained; only those naming CatalogActivity are counted, so other
		// starts do not change the count.
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null;)
			if (next.getComponent().getClassName().equals(CatalogActivity.class.getName()))
				catalogs++;
		assertEquals(1, catalogs);
	}
}
