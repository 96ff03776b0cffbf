/*
 * Hosts the file browser screen: it places a FileListFragement built from the intent's
 * "ProviderBundle" extra in the menu-drawer layout and sets the action bar title by provider kind.
 * Local providers get the file-manager title. Remote providers get a "remote" title, and for
 * WebDAV or CGI providers the activity asks the gateway for device info and swaps in the device
 * name, or shows a disconnect dialog on failure. Back key presses are routed through the
 * fragment's selection mode, its provider's root check and its own back navigation.
 */
package com.alderix.otg.ui.filelist;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Window;

import com.alderix.otg.AirElite;
import com.alderix.otg.R;
import com.alderix.otg.cgi.AirEliteCGI;
import com.alderix.otg.dialog.DialogFactory;
import com.alderix.otg.ui.menudrawer.MenuDrawerActivity;
import com.alderix.otg.ui.menudrawer.MenuDrawerInstance;
import com.alderix.otg.utils.cgirequest.AsyncCGI;
import com.alderix.otg.utils.cgirequest.OnCGIResultListener;
import com.alderix.otg.utils.ext.client.provider.ADATAProviderType;

import org.json.JSONObject;

public class FileListActivity extends MenuDrawerActivity {
	/**
	 * Static, so onKeyDown always acts on the fragment created by the latest onCreate of any
	 * instance of this activity.
	 */
	static FileListFragement fragement;
	Bundle bundle;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null means the base class never restores saved state, so each creation starts
		// fresh.
		super.onCreate(null);

		if (AirElite.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}

		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		MenuDrawerInstance.getInstance().setInitMenuDrawer(this,
				R.layout.activity_file_list, rotation);
		super.initActionBar(R.string.file_manager);

		// Must be present; every later branch reads from this bundle.
		bundle = getIntent().getBundleExtra("ProviderBundle");
		// Create the list fragment and add it as our sole content.
		FragmentManager fm = getSupportFragmentManager();
		fragement = new FileListFragement();
		fragement.setArguments(bundle);
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.resource_list, fragement, "FileListFragement");
		ft.commit();

		// A missing flag counts as remote; for a local provider a missing name counts as
		// "IsSdProvider".
		boolean isRemoteProvider = bundle.getBoolean("IsRemoteProvider", true);
		if (isRemoteProvider == false) {
			String localName = bundle.getString("IsLocalProvider",
					"IsSdProvider");
			newEndueUSBWithLocalName(localName);
		} else {

			super.initActionBar(R.string.remote);
			int providerType = bundle.getInt("ProviderType", ADATAProviderType.SDCARD);
			// Only these two types query the gateway; the default SDCARD type skips the request
			// and keeps the "remote" title.
			if (providerType == ADATAProviderType.WEBDAV || providerType == ADATAProviderType.CGI) {
				String url = AirEliteCGI.getSystemPrefix(AirElite.gatewayIP)+ "getDeviceInfo";
				AsyncCGI async = new AsyncCGI(url, onCGIResultListener);
				async.execute();
			}
			MenuDrawerInstance.getInstance()
					.getCurrentMenuDrawer().findViewById(R.id.menulist);
		}

	}

	OnCGIResultListener onCGIResultListener = new OnCGIResultListener() {
		@SuppressLint("NewApi")
		@Override
		public void onSuccess(JSONObject json) {
			// A reply without a "data" object leaves the title unchanged; a missing "deviceName"
			// sets an empty title.
			JSONObject data = json.optJSONObject("data");
			if (data != null) {
				String result = data.optString("deviceName");
				FileListActivity.this.getActionBar().setTitle(result);
			}
		}

		@Override
		public void onFail() {
			DialogFactory.disconnectDialog(FileListActivity.this);
		}
	};

	/**
	 * Only the SD and external provider names change the title; any other name leaves the title
	 * set in onCreate.
	 */
	private void newEndueUSBWithLocalName(String localName) {
		if (localName.equals("IsSdProvider")
				|| localName.equals("IsExternalProvider")) {
			String title = getResources().getString(R.string.file_manager);
			super.initActionBar(title);
			MenuDrawerInstance.getInstance()
					.getCurrentMenuDrawer().findViewById(R.id.menulist);
		}
	}

	/**
	 * Returns the text after the last '/', e.g. "/music/a.mp3" gives "a.mp3"; with no slash
	 * lastIndexOf gives -1, so the whole string is returned.
	 */
	private String getPathName(String URI) {
		return URI.substring(URI.lastIndexOf("/") + 1);
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandled = false;
		// Back is consumed in all three cases: leaving selection mode, which clears the selection
		// and re-lists the provider; disconnecting and closing at the root; or moving up one
		// level.
		if (keyCode == KeyEvent.KEYCODE_BACK && fragement != null) {
			if (fragement.isSelectable) {
				fragement.isSelectable = false;
				getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
				fragement.initSelectList();
				fragement.mProvider.list(true);
				isHandled = true;
			} else if (fragement.mProvider.rootDirectory()) {
				fragement.mProvider.disconnect();
				finish();
				isHandled = true;
			} else {
				fragement.onBackClick();
				isHandled = true;
			}
		} else {
			isHandled = super.onKeyDown(keyCode, event);
		}

		return isHandled;
	}

}
