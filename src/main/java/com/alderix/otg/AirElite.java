/*
 * Application subclass that, at process start, publishes itself as a static instance, sets up the
 * provider factory and its media broadcasts, clears a database table and creates the caches. It
 * reads the Wi-Fi gateway into the shared static gatewayIP and keeps it current through a
 * connectivity receiver. It also configures the Universal Image Loader and exposes a task-pool
 * listener that passes finished downloads to the media scanner. getInstance and getTaskList return
 * null until onCreate has run.
 */
package com.alderix.otg;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.storage.StorageManager;
import android.text.format.Formatter;

import com.alderix.otg.cache.AirEliteExternalCache;
import com.alderix.otg.downloader.AirEliteLocal;
import com.alderix.otg.storage.database.DataBaseDataSource;
import com.alderix.otg.utils.ext.cache.ADATAImageCache;
import com.alderix.otg.utils.ext.task.ADATATask;
import com.alderix.otg.utils.ext.task.ADATATaskPoolListener;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AirElite extends Application {

	public static String currentPath;
	private static List<JSONObject> tasks;

	private static AirElite instance = null;
	/**
	 * Fallback host used until getLocalIpAddress overwrites it; being static, every reader sees
	 * the latest value.
	 */
	public static String gatewayIP = "192.168.99.1";
	public boolean isConnect = false;

	StorageManager mStorageManager;

	public static AirElite getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must come before initProvider, whose remote info reads AirElite.getInstance().gatewayIP.
		// That string is captured now, before getLocalIpAddress below updates the field, so the
		// remote provider keeps the earlier value.
		instance = this;
		ProviderFactory.getInstance().initProvider(AirElite.this);
		ProviderFactory.getInstance().registerBroadCast();

		DataBaseDataSource db = new DataBaseDataSource(this);
		db.cleanDataBaseTable();

		this.initCache();
		this.getLocalIpAddress();

		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		this.registerReceiver(this.mBroadcast, mIntentFilter);

		initImageLoader(getApplicationContext());
	}

	public static void initImageLoader(Context context) {
		// Priority NORM_PRIORITY - 2 is 3. The disk cache holds 50 * 1024 * 1024 = 52,428,800
		// bytes, and LIFO loads the most recently requested images first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(50 * 1024 * 1024) // 50 Mb
				.tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs()
				.build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}


	public static List<JSONObject> getTaskList() {
		return tasks;
	}

	public ADATATaskPoolListener<ADATATask> listener = new ADATATaskPoolListener<ADATATask>() {

		@Override
		public void onTaskPoolChanged() {
		}

		@Override
		public void onTaskCompleted(ADATATask task) {
			// scan downloaded file into the media library
			JSONObject jobject = (JSONObject) task.getData();
			// optBoolean yields false when the key is missing, so a task without isUpload is
			// treated as a download and its des path is scanned.
			boolean isUpload = jobject.optBoolean("isUpload");
			if (!isUpload) {
				String path = jobject.optString("des");
				scanFile(path);
			}
			// remove in library
			AirEliteLocal.getInstance().remove(jobject.optString("name"));
		}
	};

	private void initCache() {
		// Creates the shared task list; the two cache objects built next are not kept in any field
		// of this class.
		tasks = new ArrayList<JSONObject>();
		new ADATAImageCache(new AirEliteExternalCache(this));
		
		new AirEliteLocal(this.getApplicationContext());
	}

	public static boolean isTablet(Context context) {
		// A large or extra-large screen counts as a tablet.
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		// Masking with SCREENLAYOUT_SIZE_MASK leaves only the size bits, so small and normal
		// screens yield false.
		boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		return (xlarge || large);
	}

	public String getLocalIpAddress() {
		WifiManager wifiManager = (WifiManager) this
				.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
		// formatIpAddress turns the DHCP int into dotted form. Without a Wi-Fi lease the gateway
		// is 0, which gives the all-zero dotted string; that string passes the check below and
		// replaces gatewayIP.
		String gateway = Formatter.formatIpAddress(dhcpInfo.gateway);
		if (gateway != null && gateway != "") {
			this.gatewayIP = gateway;
		}
		return gateway;
	}

	private BroadcastReceiver mBroadcast = new BroadcastReceiver() {

		@Override
		public void onReceive(Context mContext, Intent mIntent) {
			// The return value is ignored; the call is made for its effect on gatewayIP.
			getLocalIpAddress();
		}

	};

	public void scanFile(String mediaPath) {
		File file = new File(mediaPath);
		Uri uri = Uri.fromFile(file);
		Intent scanFileIntent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
		getInstance().sendBroadcast(scanFileIntent);
	}
}
