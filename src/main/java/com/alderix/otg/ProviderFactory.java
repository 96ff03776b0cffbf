/*
 * Singleton that builds and holds five file providers (WebDAV remote, CGI, cursor, local SD card
 * and external storage) and hands one out by type. initProvider must run first, because it stores
 * the context that registerBroadCast, getExternalInfo and the refresh logic use. A static receiver
 * watches media broadcasts. A mount marks the app active. A scanner start, when the app is running
 * or active, schedules a delayed Refresh that rereads storage and brings CatalogActivity forward.
 */
package com.alderix.otg;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.alderix.otg.ADATAProvider.ADATAExternalProvider;
import com.alderix.otg.ADATAProvider.ADATASDProvider;
import com.alderix.otg.provider.AdataCgiProvider;
import com.alderix.otg.provider.CursorProvider;
import com.alderix.otg.storage.StorageState;
import com.alderix.otg.storage.StorageStore;
import com.alderix.otg.storage.StorageType;
import com.alderix.otg.ui.catalog.CatalogActivity;
import com.alderix.otg.ui.menudrawer.MenuDrawerInstance;
import com.alderix.otg.ui.menudrawer.MenuStatus;
import com.alderix.otg.utils.ext.client.provider.ADATAProviderInterface;
import com.alderix.otg.utils.ext.client.provider.ADATAProviderType;
import com.alderix.otg.utils.ext.client.provider.ADATAWebDavProvider;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProviderFactory {

	private static final String TAG = "ProviderFactory";
	private static final String ACTION_USB_PERMISSION = "com.alderix.airelite.USB_PERMISSION";
	/**
	 * Milliseconds between a media-scanner start and the Refresh it schedules.
	 */
	private static final int UMOUNTED_DELAY_PERIOD_MS = 2500;

	private Context mContext;

	private static Object instanceLock = new Object();
	private static ProviderFactory instance = null;

	private ADATAProviderInterface mCgiProvider;
	private ADATAProviderInterface mRemoteProvider;
	private ADATAProviderInterface mLocalSDProvider;
	private ADATAProviderInterface mExternalProvider;
	private ADATAProviderInterface mCursorProvider;

	/**
	 * Root of the chosen external storage, set by getExternalInfo; null when no matching
	 * non-SD-root storage exists.
	 */
	private String mExternalPath = null;
	private Handler mHandler;

	private ProviderFactory() {
		super();

	}

	public static ProviderFactory getInstance() {
		synchronized (instanceLock) {
			if (instance == null) {
				instance = new ProviderFactory();
			}
		}
		return instance;
	}

	/**
	 * Static, so registerBroadCast and unregisterUSBBroadcastReceiver act on the same object. Only
	 * the mount and scanner-start actions do anything; the others are received and ignored.
	 */
	@SuppressLint("NewApi")
	private static final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			Log.d(TAG, "Start BroadcastReceiver~~" + action + ",DATA:" + intent.getData());
			if ((Intent.ACTION_MEDIA_MOUNTED).equals(action)) {
				// Marks the app active, so a later scanner start schedules a Refresh even if no
				// task of this app is found running.
				getInstance().setAppStatus(true);
			} else if ((Intent.ACTION_MEDIA_UNMOUNTED).equals(action)) {

			} else if ((Intent.ACTION_MEDIA_SCANNER_STARTED).equals(action)) {

				// refresh only when the app is running or was marked as active
				if (getInstance().findOTGShareApp(getInstance().getContext()) || getInstance().getAppStatus()) {
					if (getInstance().mHandler == null) {
						// Created lazily on the thread running onReceive, which is the main thread
						// for a receiver registered without a handler, so each Refresh runs there
						// too.
						getInstance().mHandler = new Handler();
					}
					// Each scanner start posts its own Refresh; two starts within the delay lead
					// to two runs.
					getInstance().mHandler.postDelayed(new Refresh(intent, getInstance().getContext()), UMOUNTED_DELAY_PERIOD_MS);
				}

			} else if ((Intent.ACTION_MEDIA_SCANNER_FINISHED).equals(action)) {
			}

		}
	};
	private boolean isAppOnGoing = false;

	public static class Refresh implements Runnable {

		private Intent mIntent;
		private Context mContext;

		private Refresh(Intent intent, Context context) {
			this.mIntent = intent;
			this.mContext = context;
		}

		@Override
		public void run() {
			if (this.mIntent != null && this.mContext != null) {
				// Storage is reread before the running check, so the storage list is current when
				// CatalogActivity is started.
				StorageStore.getInstance().init();
				if (getInstance().findOTGShareApp(this.mContext)) {
					getInstance().setAppStatus(true);
					// Replaces the received intent with a launch intent. FLAG_ACTIVITY_NEW_TASK is
					// required to start an activity from a non-activity context such as the
					// application context stored by initProvider. CLEAR_TOP drops any activities
					// above an existing CatalogActivity.
					this.mIntent = new Intent(this.mContext, CatalogActivity.class);
					this.mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					this.mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getInstance().getContext().startActivity(this.mIntent);
				} else {
					// Clears the active mark, so later scanner starts need a running task again.
					getInstance().setAppStatus(false);
				}
			}

		}
	}

	// Register receiver for broadcast Actions
	@SuppressLint("InlinedApi")
	public void registerBroadCast() {

		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(Intent.ACTION_MEDIA_SHARED);
		iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		iFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		iFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		iFilter.addAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		iFilter.addAction(Intent.ACTION_MEDIA_CHECKING);
		iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		iFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		// With a data scheme set, an intent matches only if its data is a file: URI; this holds
		// for every action in the filter, including ACTION_USB_PERMISSION.
		iFilter.addDataScheme("file");
		iFilter.addAction(ACTION_USB_PERMISSION);
		// mContext is null until initProvider runs, so calling this first throws a
		// NullPointerException.
		mContext.registerReceiver(mUsbReceiver, iFilter);
	}

	public Context getContext() {
		return this.mContext;
	}

	public void setAppStatus(boolean isOn) {
		this.isAppOnGoing = isOn;
	}

	public boolean getAppStatus() {
		return this.isAppOnGoing;
	}

	/**
	 * Types 4, 5 and 6 ignore localType; any other type reads localType, which must then be non-null.
	 */
	public ADATAProviderInterface getProvider(int type, String localType) {
		// Each field is null until initProvider runs. Example: a type outside the three cases with
		// localType IS_LOCAL_EXTERNAL_PROVIDER returns the external provider, and any other string
		// returns the SD provider.
		ADATAProviderInterface provider;
		switch (type) {
		case ADATAProviderType.WEBDAV:
			provider = mRemoteProvider;
			break;
		case ADATAProviderType.CGI:
			provider = mCgiProvider;
			break;
		case ADATAProviderType.CURSOR:
			provider = mCursorProvider;
			break;
		default:

			if (localType.equals(AirEliteConstant.IS_LOCAL_EXTERNAL_PROVIDER)) {
				provider = mExternalProvider;
			} else {
				provider = mLocalSDProvider;
			}
			break;
		}
		return provider;
	}

	public void initProvider(Context context) {
		Log.d(TAG, "initProvider");
		mContext = context;

		mRemoteProvider = new ADATAWebDavProvider();
		mRemoteProvider.setInfo(getRemoteInfo());

		mLocalSDProvider = new ADATASDProvider(context);
		mLocalSDProvider.setInfo(getLocalInfo());

		// Uses the selected drawer item's name as the storage tag. With no selection, the null tag
		// becomes the none tag inside getExternalInfo.
		MenuStatus ms = MenuDrawerInstance.getInstance().getSelectedMenuDrawer();
		if (ms == null) {
			mExternalProvider = new ADATAExternalProvider(context);
			mExternalProvider.setInfo(getExternalInfo(context, null));
		} else {
			mExternalProvider = new ADATAExternalProvider(context);
			mExternalProvider.setInfo(getExternalInfo(context, ms.getItemName()));
		}

		mCgiProvider = new AdataCgiProvider();

		mCursorProvider = new CursorProvider();

	}

	/**
	 * Replaces the held external provider; a caller still holding the earlier object from
	 * getProvider keeps using that one.
	 */
	public void initExternalProvider(String tag) {
		mExternalProvider = new ADATAExternalProvider(mContext);
		mExternalProvider.setInfo(getExternalInfo(mContext, tag));
	}

	public JSONObject getRemoteInfo() {
		JSONObject result = new JSONObject();

		try {
			// The host is read when this runs, so later changes to gatewayIP do not reach an info
			// object already built.
			result.put("host", AirElite.getInstance().gatewayIP);
			result.put("port", "8080");
			result.put("username", "admin");
			result.put("password", "admin");
			result.put("type", ADATAProviderType.WEBDAV);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	public JSONObject getExternalInfo(Context context, String tag) {
		if (tag == null) {
			tag = StorageStore.EXTERNAL_STORAGE_NONE_TAG;
		}

		JSONObject jsonExternalInfo = new JSONObject();
		JSONArray jsonDevList = new JSONArray();

		// Uses the stored mContext, not the context argument, and rescans storage on every call.
		StorageStore.getInstance().setStorageStore(mContext);
		StorageStore.getInstance().init();

		for (String key : StorageStore.getInstance().getStorageList().keySet()) {
			StorageState item = StorageStore.getInstance().getStorageList().get(key);
			// Each storage with a real type that has not yet been scanned is synced into the
			// database before the lookup below.
			if (item.getStorageType() != StorageType.none && !item.isScan()) {
				Log.d(TAG, "External:" + "Path:" + item.getStoragePath() + ",Scan:" + item.isScan());
				StorageStore.getInstance().updateDBFromMountStorage(item);
			}
		}

		try {
			JSONObject jsonObject = new JSONObject();
			StorageState storageState = StorageStore.getInstance().getSpecificStorage(tag);
			// Example: a tag with no matching storage, or one naming the SD root, gives
			// {"list":[]} and a null external path. Otherwise the list holds one Slave entry
			// rooted at that storage path.
			if (storageState != null && !storageState.isSDRoot()) {
				setExternalPath(storageState.getStoragePath());
				jsonObject.put("name", "Slave");
				jsonObject.put("type", ADATAProviderType.SDCARD);
				jsonObject.put("root", getExternalPath());
				jsonDevList.put(jsonObject);
			} else {
				setExternalPath(null);
			}
			jsonExternalInfo.put("list", jsonDevList);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		Log.d(TAG, "JSONObject:{List:{" + jsonExternalInfo.toString() + "}}");

		return jsonExternalInfo;

	}

	public String getExternalPath() {
		return mExternalPath;
	}

	public void setExternalPath(String storagePath) {
		this.mExternalPath = storagePath;
	}

	public JSONObject getLocalInfo() {

		String sdroot = Environment.getExternalStorageDirectory().getAbsolutePath();

		JSONObject jobj = new JSONObject();
		try {
			jobj.put("name", "SD Card");
			jobj.put("type", ADATAProviderType.SDCARD);
			jobj.put("root", sdroot);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jobj;

	}

	public void unregisterUSBBroadcastReceiver(Context context) {
		// Android throws IllegalArgumentException if the receiver is not registered on this
		// context.
		context.unregisterReceiver(mUsbReceiver);
	}

	// true if this app is the top or base activity of any running task
	private boolean findOTGShareApp(Context mContext) {
		ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		// Checks at most 100 tasks. The package literal below must equal this app's package for
		// the check to succeed.
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(100);
		for (ActivityManager.RunningTaskInfo info : runningTaskInfos) {
			if (info.topActivity.getPackageName().equals("com.alderix.otg") || info.baseActivity.getPackageName().equals("com.alderix.otg")) {
				return true;
			}
		}
		return false;
	}

}
