/*
 * Screen listing file transfers inside the menu drawer frame. Each onResume rebuilds the drawer,
 * action bar and a new TransmissionFragment. Unless the main device is "IsExternalProvider", it
 * also sends a getDeviceInfo request to the gateway and shows the disconnect dialog if that
 * request fails. The isManagment flag picks which options menu is inflated; menu items flip it and
 * invalidate the panel so onCreateOptionsMenu runs again. Pause, cancel and clear are passed on to
 * the current fragment.
 */
package com.alderix.otg.ui.transmission;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Window;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.alderix.otg.AirElite;
import com.alderix.otg.R;
import com.alderix.otg.cgi.AirEliteCGI;
import com.alderix.otg.dialog.DialogFactory;
import com.alderix.otg.mainPicker.MainDevicePicker;
import com.alderix.otg.ui.catalog.CatalogActivity;
import com.alderix.otg.ui.menudrawer.MenuDrawerActivity;
import com.alderix.otg.ui.menudrawer.MenuDrawerInstance;
import com.alderix.otg.utils.cgirequest.AsyncCGI;
import com.alderix.otg.utils.cgirequest.OnCGIResultListener;

import org.json.JSONObject;

public class TransmissionActivity extends MenuDrawerActivity {

	/**
	 * True while the manager menu is shown; it is read each time onCreateOptionsMenu inflates the
	 * menu.
	 */
	boolean isManagment = false;

	/**
	 * Refers to the fragment created by the latest onResume; the menu actions and the clear dialog
	 * act on this one.
	 */
	TransmissionFragment fragement;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passes null instead of the saved bundle, so the superclass is given no saved state to
		// restore; the screen is built fresh in onResume.
		super.onCreate(null);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if(AirElite.isTablet(this)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}

		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		// The drawer layout, action bar and fragment are all built here, so every resume puts a
		// fresh TransmissionFragment in the new frame in place of the one before.
		MenuDrawerInstance.getInstance().setInitMenuDrawer(this, R.layout.activity_transmission, rotation);

		super.initActionBar(R.string.transmission);

		FragmentManager fm = getSupportFragmentManager();
		fragement = new TransmissionFragment();
		fm.beginTransaction().replace(R.id.transmission_frame, fragement).commit();

		MenuDrawerInstance.getInstance().getCurrentMenuDrawer().findViewById(R.id.menulist);

		// The reply body is ignored; only a failed request matters here, and it brings up the
		// disconnect dialog.
		if(!MainDevicePicker.getInstance().getMainDevice().equals("IsExternalProvider")) {

			String url = AirEliteCGI.getSystemPrefix(AirElite.gatewayIP) + "getDeviceInfo";
			new AsyncCGI(url, new OnCGIResultListener() {
				@Override
				public void onSuccess(JSONObject json) {
				}

				@Override
				public void onFail() {
					DialogFactory.disconnectDialog(TransmissionActivity.this);
				}
			}).execute();

		}
		Log.d("TransmissionActivity", "onResume");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (isManagment) {
			getSupportMenuInflater().inflate(R.menu.menu_transmission_manager, menu);
		} else {
			getSupportMenuInflater().inflate(R.menu.menu_transmission, menu);
			getSupportActionBar().setTitle(R.string.transmission);
		}
		return true;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// In manager mode, Home only leaves manager mode; otherwise the superclass handles it.
			if (isManagment) {
				isManagment = false;
				// Invalidating the options panel makes onCreateOptionsMenu run again, so the menu
				// matching the new flag is inflated.
				getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
			} else
				return super.onOptionsItemSelected(item);
			break;
		case R.id.transmission:
			isManagment = true;
			getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
			break;
		case R.id.clear:
			// clearDialog only shows the dialog and returns, so manager mode is left at once,
			// before the user answers.
			clearDialog();
			// falls through: clearing also leaves the manager mode
		case R.id.cancel_manager:
			isManagment = false;
			getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
			break;
		case R.id.pause:
			fragement.pause();
			break;
		case R.id.cancel:
			fragement.cancel();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// CLEAR_TOP brings an existing catalog in this task to the front and removes the
		// activities above it; super.onBackPressed then finishes this screen.
		Intent intent = new Intent(this, CatalogActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		super.onBackPressed();
	}

	/**
	 * OK calls clear on the fragment held at click time, which drops completed tasks from the
	 * pool; Cancel only closes the dialog.
	 */
	private void clearDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("cancel all transmissions?");
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				fragement.clear();
			}
		});

		alert.setNegativeButton("Cancel", null);
		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}
}
