/*
 * Hosts a ResourceGridFragement for the storage provider described by the "ProviderBundle" intent
 * extra and titles the action bar according to the provider kind. For remote providers it calls
 * the gateway's getDeviceInfo CGI and shows a disconnect dialog when a call fails. The back key
 * first leaves the fragment's selection mode; pressed again, it disconnects the provider if it is
 * at its root directory and closes the screen.
 */
package com.alderix.otg.ui.filegrid;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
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

public class FileGridActivity extends MenuDrawerActivity {
	/**
	 * Created in onCreate; onKeyDown reads its isSelectable flag and its mProvider.
	 */
	ResourceGridFragement fragement;
	/**
	 * On success, the action bar title becomes data.deviceName; a reply with no "data" object
	 * leaves the title unchanged.
	 */
	OnCGIResultListener onCGIResultListener = new OnCGIResultListener() {

		@SuppressLint("NewApi")
		@Override
		public void onSuccess(JSONObject obj) {
			JSONObject data = obj.optJSONObject("data");
			if (data != null) {
				String deviceName = data.optString("deviceName");
				getActionBar().setTitle(deviceName);
			}
		}

		@Override
		public void onFail() {
			DialogFactory.disconnectDialog(FileGridActivity.this);
		}
	};

	private AlertDialog mNoteMessage;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null instead of the saved state means the framework restores no earlier
		// fragments, so the fragment added below is the only one in resource_list after a
		// recreate.
		super.onCreate(null);
		if (AirElite.isTablet(this)) {
			// tablets follow the sensor in all four orientations
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}
		int rotate = this.getWindowManager().getDefaultDisplay().getRotation();
		MenuDrawerInstance.getInstance().setInitMenuDrawer(this,
				R.layout.activity_file_list, rotate);
		// Sets an initial title; the provider branches below may call initActionBar again and
		// replace it.
		super.initActionBar(R.string.file_manager);

		// 读取标题和参数
		Bundle bundle = getIntent().getBundleExtra("ProviderBundle");
		// The intent must carry the ProviderBundle extra, because the bundle is dereferenced
		// directly below. It also becomes the fragment's arguments.
		FragmentManager fm = getSupportFragmentManager();
		fragement = new ResourceGridFragement();
		fragement.setArguments(bundle);
		fm.beginTransaction().add(R.id.resource_list, fragement).commit();

		// 是否为远程直连
		boolean bIsRemote = bundle.getBoolean("IsRemoteProvider", true);
		// 本地SD卡中
		String localName = bundle.getString("IsLocalProvider",
				"IsSdProvider");
		// A missing IsRemoteProvider flag counts as remote. A missing IsLocalProvider name counts
		// as "IsSdProvider".
		if (bIsRemote) {
			// 远程wifi直连目录
			super.initActionBar(R.string.remote);
			int providerType = bundle.getInt("ProviderType", ADATAProviderType.SDCARD);
			// 尝试获取远程wifi的名字
			if (providerType == ADATAProviderType.WEBDAV) {
				String url = AirEliteCGI.getSystemPrefix(AirElite.gatewayIP)
						+ "getDeviceInfo";
				// For WEBDAV, getDeviceInfo is requested twice: this call sets the title, and the
				// call below only watches for failure.
				new AsyncCGI(url, onCGIResultListener).execute();
			}
			// 获取实体菜单+实体按钮工具条
			MenuDrawerInstance.getInstance().getCurrentMenuDrawer()
					.findViewById(R.id.menulist);
			// 检查远程设备连接，失败时提示断开
			String url = AirEliteCGI.getSystemPrefix(AirElite.gatewayIP)
					+ "getDeviceInfo";
			new AsyncCGI(url, new OnCGIResultListener() {
				@Override
				public void onSuccess(JSONObject arg0) {
				}

				@Override
				public void onFail() {
					DialogFactory.disconnectDialog(FileGridActivity.this);
				}
			}).execute();
		} else {
			// USB双重存储
			newEndueUSBWithLocalName(localName);
		}
	}

	/**
	 * Both recognised names set the device model as the title; any other name leaves the title set
	 * in onCreate.
	 */
	private void newEndueUSBWithLocalName(String localName) {
		// SD/USB设备
		if (localName.equals("IsSdProvider")) {
			// 尝试获取名字
			super.initActionBar(Build.MODEL);
			// 获取实体菜单+实体按钮工具条
			MenuDrawerInstance.getInstance().getCurrentMenuDrawer()
					.findViewById(R.id.menulist);
			return;
		} else if (localName.equals("IsExternalProvider")) {
			// 尝试获取名字
			super.initActionBar(Build.MODEL);
			// 获取实体菜单+实体按钮工具条
			MenuDrawerInstance.getInstance().getCurrentMenuDrawer()
					.findViewById(R.id.menulist);
			return;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@SuppressLint("NewApi")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bResult = false;

		// The back key is always consumed here. Leaving selection mode rebuilds the options menu
		// and resets the fragment's selection list.
		if (keyCode == KeyEvent.KEYCODE_BACK && fragement != null) {
			if (fragement.isSelectable) {
				fragement.isSelectable = false;
				getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
				fragement.initSelectList();
			} else {
				// At the provider's root the connection is closed before finishing; deeper in the
				// tree the activity just finishes.
				if (fragement.mProvider.rootDirectory()) {
					// 断开远程链接
					fragement.mProvider.disconnect();
					finish();
				} else {
					finish();
				}
			}
			bResult = true;
		} else
			bResult = super.onKeyDown(keyCode, event);

		return bResult;
	}

}
