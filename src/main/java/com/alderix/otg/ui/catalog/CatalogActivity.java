/*
 * Shows a home screen of five category tiles (photo, music, video, document, file manager) and
 * sends a tapped tile to a file list or grid for the current storage source. onCreate builds the
 * static tile table once, paints each label onto its artwork and wires click and touch listeners.
 * onResume rebuilds the menu drawer, starts polling that the music service runs, asks for SD card
 * tree access on Lollipop and up, and sets the action bar title. Remote or local comes from intent
 * extras, with the selected drawer item supplying the path when the intent has none, and that
 * choice fixes the provider type put in the next activity's bundle. onStop writes the SD tree Uri
 * to preferences and reads it back.
 */
package com.alderix.otg.ui.catalog;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alderix.otg.AirElite;
import com.alderix.otg.AndroidVersionInstance;
import com.alderix.otg.ProviderFactory;
import com.alderix.otg.R;
import com.alderix.otg.aboveLollipop.SAFSDAbsoluteProvider;
import com.alderix.otg.cgi.AirEliteCGI;
import com.alderix.otg.downloader.AirEliteLocal;
import com.alderix.otg.mainPicker.MainDevicePicker;
import com.alderix.otg.storage.StorageState;
import com.alderix.otg.storage.StorageStore;
import com.alderix.otg.storage.StorageType;
import com.alderix.otg.ui.filegrid.FileGridActivity;
import com.alderix.otg.ui.filelist.FileListActivity;
import com.alderix.otg.ui.menudrawer.MenuDrawerActivity;
import com.alderix.otg.ui.menudrawer.MenuDrawerInstance;
import com.alderix.otg.ui.menudrawer.MenuStatus;
import com.alderix.otg.ui.player.music.ADATAMediaMusicPlayer;
import com.alderix.otg.ui.player.music.MiniPlayerFragment;
import com.alderix.otg.utils.cgirequest.AsyncCGI;
import com.alderix.otg.utils.cgirequest.OnCGIResultListener;
import com.alderix.otg.utils.ext.client.provider.ADATAProviderType;
import com.alderix.otg.utils.ext.player.ADATAMediaPlayerStatus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class CatalogActivity extends MenuDrawerActivity implements
		View.OnClickListener, View.OnTouchListener {
	private static final String TAG = "CatalogActivity";
	FrameLayout goal;
	/**
	 * Shared by every instance and built only while null, so tile bitmaps painted by one instance
	 * are reused by later ones in the same process; keys are the tiles' view ids.
	 */
	private static HashMap<Integer, Catalog> catalog = null;
	/**
	 * The document tree picker (ACTION_OPEN_DOCUMENT_TREE) exists only from API 21, so the SD card
	 * request is skipped below that.
	 */
	private final boolean isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	/**
	 * Fractions of the tile bitmap's height used as label text size; the small one applies to all
	 * tiles once any label reaches 20 characters.
	 */
	private static final float SETTING_TEXT_BIG_SIZE = 0.25f;
	private static final float SETTING_TEXT_SMALL_SIZE = 0.18f;
	/**
	 * Tags the tree picker request so onActivityResult can pick out its answer.
	 */
	private static final int SAF_REQUEST_CODE = 40;
	private SAFSDAbsoluteProvider extSD;
	/** Set once the tree picker has answered this catalog, so a cancelled picker is not reopened. */
	private boolean isSAFAnswered = false;
	private AlertDialog mNoteMessage;

	private List<Integer> catalogItem = null;
	private Handler mHandler; 
	private static final int DETECT_SERVICE_DELAY_PERIOD_MS = 500;
	/**
	 * Reposts itself after every run, so the service check repeats every 500 ms from onResume
	 * until onDestroy removes the callback.
	 */
	private Runnable startMusicService = new Runnable() {

		@Override
		public void run() {
			startMusicPlayerService();
			mHandler.postDelayed(startMusicService,
					DETECT_SERVICE_DELAY_PERIOD_MS);
		}
	};
	
	@SuppressLint("NewApi")
	@TargetApi(9)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ProviderFactory.getInstance().initProvider(this);
		AirEliteLocal.getInstance().getTaskPool()
				.addListener(AirElite.getInstance().listener);
		MainDevicePicker.getInstance().setMainDevice(
				"IsExternalProvider");
		
		// On tablets the screen may follow the sensor in every orientation; the rotation is read
		// afterwards so the drawer is set up for the current one.
		if (AirElite.isTablet(this))
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		int menuDrawerOrientation = this.getWindowManager().getDefaultDisplay()
				.getRotation();
		MenuDrawerInstance.getInstance().setInitMenuDrawer(this,
				R.layout.activity_catalog, menuDrawerOrientation);

		// Filled only once per process; each entry maps a tile view id to that same id, its label
		// string and its artwork drawable.
		if (catalog == null) {
			catalog = new HashMap<Integer, Catalog>();
			catalog.put(R.id.catalog_photo, new Catalog(R.id.catalog_photo,
					R.string.photo, R.drawable.main_ph));
			catalog.put(R.id.catalog_music, new Catalog(R.id.catalog_music,
					R.string.music, R.drawable.main_mu));
			catalog.put(R.id.catalog_video, new Catalog(R.id.catalog_video,
					R.string.video, R.drawable.main_vd));
			catalog.put(R.id.catalog_document, new Catalog(
					R.id.catalog_document, R.string.document, R.drawable.main_dc));
			catalog.put(R.id.catalog_file_manager, new Catalog(
					R.id.catalog_file_manager, R.string.file_manager,
					R.drawable.main_fm));
		}

       //set content
		custumTextSize();
		setCatalogListener();
		setCatalogTouch();

		// is not detect
		AndroidVersionInstance.getInstance();
		AndroidVersionInstance.SDKVersion sdkVersion = AndroidVersionInstance.getInstance()
				.getAndroidVersion();
		// The note dialog opens only on KitKat while isNotDetected reports true, and
		// setVersionDetectState(false) is called before it is shown.
		if (sdkVersion == AndroidVersionInstance.SDKVersion.isKITKAT
				&& AndroidVersionInstance.getInstance().isNotDetected()) {
			AndroidVersionInstance.getInstance().setVersionDetectState(false);
			showNoteMessage();
		}

		Log.d(TAG, "onCreate");

	}

	/**
	 * Reuses one dialog across calls, resetting title, message and OK button each time; OK only
	 * cancels it, and onStop dismisses it if it is still showing.
	 */
	private void showNoteMessage() {

		if (mNoteMessage == null)
			mNoteMessage = new AlertDialog.Builder(this).create();

		mNoteMessage.setTitle(R.string.note);
		mNoteMessage.setMessage(getResources().getString(R.string.message));
		mNoteMessage.setButton(AlertDialog.BUTTON_POSITIVE,
				getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		mNoteMessage.show();

	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");

		// add menu drawer
		int menuDrawerOrientation = this.getWindowManager().getDefaultDisplay()
				.getRotation();

		// The drawer is recreated on every resume using the rotation current at that moment.
		MenuDrawerInstance.getInstance().createMenuDrawer(this,
				R.layout.activity_catalog, menuDrawerOrientation);


		if (mHandler == null)
			mHandler = new Handler();
		// Posted on each resume; the first check runs after 500 ms and the runnable then keeps
		// reposting itself.
		mHandler.postDelayed(startMusicService,
				DETECT_SERVICE_DELAY_PERIOD_MS);

		/** lollipop sd card **/
		if (extSD == null)
			extSD = new SAFSDAbsoluteProvider();
		// extSD has to exist before this check because the check reads its stored tree path.
		detectExtSDWithRequestSAF();

		// A remote source gets the generic remote title at once, replaced by the device name if
		// getDeviceInfo succeeds; a local source is titled from the selected drawer item. Without
		// an IsLocalProvider extra the local kind defaults to IsSdProvider.
		boolean remoteProvider = this.getIntent().getBooleanExtra(
				"IsRemoteProvider", false);
		String local = this.getIntent().getStringExtra(
				"IsLocalProvider");
		if (local == null)
			local = "IsSdProvider";

		if (remoteProvider) {
			super.initActionBar(R.string.remote);

			// network init
			String prefix = AirEliteCGI
					.getSystemPrefix(AirElite.gatewayIP);
			String getDeviceInfoCGI = prefix + "getDeviceInfo";
			new AsyncCGI(getDeviceInfoCGI, onCGIResultListener).execute();

		} else {
			// local init
			endueUSBWithLocalName(local);
		}
		
	
		// The mini player frame is visible only while the player exists and is playing; attach()
		// is called on its fragment in that case.
		if (ADATAMediaMusicPlayer.getInstance() != null
				&& ADATAMediaMusicPlayer.getInstance().isPlaying()) {
			
			findViewById(R.id.mini_player_frame).setVisibility(View.VISIBLE);
			MiniPlayerFragment filesFragment = (MiniPlayerFragment) getSupportFragmentManager()
					.findFragmentById(R.id.fragment_mini_player);
			filesFragment.attach();
		} else {
			
			findViewById(R.id.mini_player_frame).setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the status poll. The music service is stopped only when playback is paused or
		// still at INIT, so music that is playing keeps running after this screen closes.
		mHandler.removeCallbacks(startMusicService);
		if (ADATAMediaMusicPlayer.getInstance().isPaused()
				|| ADATAMediaMusicPlayer.getInstance().getStatus() == ADATAMediaPlayerStatus.INIT) {
			ADATAMediaMusicPlayer.getInstance().clearSettings();
			ADATAMediaMusicPlayer.cancelNotification(this, ADATAMediaMusicPlayer.NOTIFICATION_ID);
			ADATAMediaMusicPlayer.getInstance()
					.stopMusicService();
		}
		Log.d(TAG, "onDestroy");
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The SD tree Uri is written to this activity's preferences and then read back, so a
		// stored Uri is put into a new provider when that provider has no path.
		saveSettings();
		restoreSettings();
		if (mNoteMessage != null) {
			if (mNoteMessage.isShowing()) {
				mNoteMessage.dismiss();
			}
		}
	}


	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Any answer from the tree picker, a cancel included, marks the request as answered before
		// the result is parsed.
		if (requestCode == SAF_REQUEST_CODE) {
			isSAFAnswered = true;
			detectSAFParam(requestCode, resultCode, intent);
		}
	}

	private void detectSAFParam(int requestCode, int resultCode, Intent data) {
		// Only a successful result carrying a Uri sets the SD tree path; a cancel leaves it null,
		// and isSAFAnswered keeps the picker from opening again on the next resume.
		if (resultCode == Activity.RESULT_OK && data != null) {
			Uri treeUri = null;
			if (data != null) {
				treeUri = data.getData();
			}

			if (treeUri != null) {
				extSD.setExtSDSAFPath(treeUri);
				Log.d(TAG, "SAFParam:" + treeUri);
			}
		}
	}

	private void detectExtSDWithRequestSAF() {
		// The tree picker is opened only when at least one storage entry is an SD card and this
		// catalog has not had the picker's answer yet; the loop stops at the first one.
		if (isLollipop && extSD.getExtSDSAFPath() == null && !isSAFAnswered) {
			Iterator<String> iter = StorageStore.getInstance()
					.getStorageList().keySet().iterator();

			while (iter.hasNext()) {
				String key = iter.next();
				StorageState value = StorageStore.getInstance()
						.getStorageList().get(key);
				if (value.getStorageType() == StorageType.isSDCard) {
					onSAFRequest(SAF_REQUEST_CODE);
					break;
				}
			}
		}
	}
	
	/**
	 * The request code comes back in onActivityResult, where only SAF_REQUEST_CODE is handled.
	 */
	private void onSAFRequest(int request) {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		startActivityForResult(intent, request);
	}
	

	
	private void startMusicPlayerService() {
		// Starts the service through the application object only when no running service has the
		// music player's class name, so the 500 ms poll does not restart it while it runs.
		if (!isMyServiceRunning(ADATAMediaMusicPlayer.class)) {
			Intent intentToMusicPlayer = (new Intent(getBaseContext(),
					ADATAMediaMusicPlayer.class));
			AirElite.getInstance()
					.startService(intentToMusicPlayer);

		}
	}

	/**
	 * Compares class names of the services ActivityManager reports; from API 26 that list holds
	 * only the app's own services, which still covers this check because the service belongs to
	 * the app.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Handles the getDeviceInfo reply: a data object makes its deviceName the action bar title,
	 * while a reply without data or a failed request leaves the title as set in onResume.
	 */
	OnCGIResultListener onCGIResultListener = new OnCGIResultListener() {
		@Override
		@SuppressLint("NewApi")
		public void onSuccess(JSONObject result) {
			JSONObject jsonObj = result.optJSONObject("data");
			if (jsonObj != null) {
				String deviceName = jsonObj.optString("deviceName");
				CatalogActivity.this.getActionBar().setTitle(deviceName);
			}
		}

		@Override
		public void onFail() {
		}
	};

	/**
	 * Titles the action bar with the selected drawer item's name, or with the device model when no
	 * item is selected.
	 */
	private void endueUSBWithLocalName(String selector) {
		// get item name
		MenuStatus menuState = MenuDrawerInstance.getInstance()
				.getSelectedMenuDrawer();
		if (menuState != null) {
			String itemName = menuState.getItemName();
			super.initActionBar(itemName);
		} else {
			super.initActionBar(android.os.Build.MODEL);
		}
	}

	private void custumTextSize() {
		if (catalog != null) {
			// use the small text size if any label is long
			float txtSize = SETTING_TEXT_BIG_SIZE;
			for (Integer key : catalog.keySet()) {
				Catalog value = catalog.get(key);
				String txt = getResources().getString(value.getItemID());
				// One label of 20 or more characters switches every tile to the small size, not
				// just its own; labels of 5 and 22 characters would both be drawn at 0.18 of the
				// tile height.
				if (txt.length() >= 20) {
					txtSize = SETTING_TEXT_SMALL_SIZE;
					break;
				}
			}
			Iterator<Integer> iter = catalog.keySet().iterator();

			while (iter.hasNext()) {
				Integer key = iter.next();
				Catalog value = catalog.get(key);
				ImageView target = (ImageView) findViewById(value.getLayoutID());
				// A tile is painted only when its view is found and its current image has a
				// positive minimum height. The first pass paints the label onto a fresh bitmap and
				// caches it in the shared Catalog; later instances reuse that bitmap instead of
				// painting again.
				if (target != null && target.getDrawable().getMinimumHeight() > 0) {
					if (value.getBitmap() == null) {
						Bitmap tileBitmap = drawableToBitmap(getResources()
								.getDrawable(value.getDrawableID()));
						custumTextSizeWithPos(tileBitmap,
								getResources().getString(value.getItemID()),
								txtSize);
						target.setImageBitmap(tileBitmap);
						value.setBitmap(tileBitmap);
					} else {
						Bitmap tileBitmap = value.getBitmap();
						target.setImageBitmap(tileBitmap);
					}

				}
			}
		}
	}

	// extend drawable as bitmap
	private Bitmap drawableToBitmap(Drawable drawable) {
		// createBitmap needs positive sizes, so the drawable must have an intrinsic width and
		// height; a drawable that is not fully opaque gets ARGB_8888 to keep its alpha, an opaque
		// one the smaller RGB_565.
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		Bitmap.Config config = (drawable.getOpacity() != PixelFormat.OPAQUE) ? Bitmap.Config.ARGB_8888
				: Bitmap.Config.RGB_565;
		Bitmap bitmap = Bitmap.createBitmap(w, h, config);

		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	// custum text size with position
	private void custumTextSizeWithPos(Bitmap bitmap, String item, float size) {
		Paint drawTextNumPaint = new Paint();
		drawTextNumPaint.setStyle(Paint.Style.FILL);
		drawTextNumPaint.setAntiAlias(true);
		drawTextNumPaint.setColor(Color.WHITE);

		Canvas imageCanvas = new Canvas(bitmap);
		// For a 400 by 200 bitmap and size 0.25 the text is 50 px, drawn from x = 60 with baseline
		// y = 100 + 25 = 125, so the label sits about mid-height, 15% in from the left. The height
		// is halved in integer arithmetic before the float half text size is added.
		float txtSize = bitmap.getHeight() * size;
		drawTextNumPaint.setTextSize(txtSize);
		imageCanvas.drawText(item, (float) (bitmap.getWidth() * 0.15),
				bitmap.getHeight() / 2 + txtSize / 2, drawTextNumPaint);

	}


	private void setCatalogListener() {
		findViewById(R.id.catalog_file_manager).setOnClickListener(this);
		findViewById(R.id.catalog_photo).setOnClickListener(this);
		findViewById(R.id.catalog_music).setOnClickListener(this);
		findViewById(R.id.catalog_video).setOnClickListener(this);
		findViewById(R.id.catalog_document).setOnClickListener(this);
	}

	/**
	 * The touch listener only dims the tile; because onTouch returns false, the click listener set
	 * above still receives the tap.
	 */
	private void setCatalogTouch() {
		findViewById(R.id.catalog_file_manager).setOnTouchListener(this);
		findViewById(R.id.catalog_photo).setOnTouchListener(this);
		findViewById(R.id.catalog_music).setOnTouchListener(this);
		findViewById(R.id.catalog_video).setOnTouchListener(this);
		findViewById(R.id.catalog_document).setOnTouchListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		// Each media tile id picks the media type passed on; any other id, which among the
		// registered views is only the file manager tile, opens the file list.
		switch (v.getId()) {
		case R.id.catalog_photo:
			intent = switchToMediaList("Photo");
			break;
		case R.id.catalog_music:
			intent = switchToMediaList("Album");
			break;
		case R.id.catalog_video:
			intent = switchToMediaList("Video");
			break;
		case R.id.catalog_document:
			intent = switchToMediaList("Doc");
			break;
		default:
			intent = switchToFileManager();
			break;
		}

		// The storage prefix is set up before each launch, for every tile.
		AirEliteCGI.initStoragePrefix();
		startActivity(intent);
	}
 
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Pressing dims the tile to half opacity and lifting restores full opacity; other actions
		// leave alpha unchanged.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (v.getAlpha() != 0.5f) v.setAlpha(0.5f);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			v.setAlpha(1.0f);
		}
		return false;
	}
	
	/**
	 * An IsExternal extra wins; without it the selected drawer item supplies both the path and the
	 * local kind, replacing any IsLocalProvider extra. Remote sources use WEBDAV and local ones
	 * SDCARD, and all four values travel in a ProviderBundle extra to the file list.
	 */
	private Intent switchToFileManager() {
		String local = this.getIntent().getStringExtra(
				"IsLocalProvider");
		String exPath = this.getIntent().getStringExtra("IsExternal");
		if (exPath == null) {
			MenuStatus menuState = MenuDrawerInstance.getInstance()
					.getSelectedMenuDrawer();

			if (menuState != null) {
				exPath = menuState.getItemPath();
				local = menuState.getMenuType();
			}
		}
		boolean remoteProvider = this.getIntent().getBooleanExtra(
				"IsRemoteProvider", false);
		int providerType = remoteProvider ? ADATAProviderType.WEBDAV : ADATAProviderType.SDCARD;
		Bundle bund = new Bundle();
		bund.putInt("ProviderType", providerType);
		bund.putBoolean("IsRemoteProvider", remoteProvider);
		bund.putString("IsLocalProvider", local);
		bund.putString("IsExternal", exPath);

		Intent intent = new Intent(this, FileListActivity.class);
		intent.putExtra("ProviderBundle", bund);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		return intent;
	}

	/**
	 * Path and kind are looked up as in switchToFileManager, but a remote source uses CGI and
	 * sends no local kind or path, while a local one uses CURSOR. Doc opens the list activity;
	 * Photo, Album and Video open the grid.
	 */
	private Intent switchToMediaList(String mediatype) {
		Bundle bund = new Bundle();
		boolean remoteProvider = this.getIntent().getBooleanExtra(
				"IsRemoteProvider", false);
		String local = this.getIntent().getStringExtra(
				"IsLocalProvider");
		String exPath = this.getIntent().getStringExtra(
				"IsExternal");
		if (exPath == null) {
			MenuStatus menuState = MenuDrawerInstance.getInstance()
					.getSelectedMenuDrawer();

			if (menuState != null) {
				exPath = menuState.getItemPath();
				local = menuState.getMenuType();
			}
		}
		int providerType;

		if (remoteProvider) {
			providerType = ADATAProviderType.CGI;
			bund.putBoolean("IsRemoteProvider", true);
		} else {
			providerType = ADATAProviderType.CURSOR;
			bund.putBoolean("IsRemoteProvider", false);
			bund.putString("IsLocalProvider", local);
			bund.putString("IsExternal", exPath);
		}
		bund.putInt("ProviderType", providerType);
		bund.putString("MediaType", mediatype);

		Class<?> activityClass = mediatype.equals("Doc") ? FileListActivity.class
				: FileGridActivity.class;

		Intent intent = new Intent(this, activityClass);
		intent.putExtra("ProviderBundle", bund);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		return intent;
	}

	/**
	 * Clears every preference and commits first, so after the second commit only the SD tree key
	 * remains, and only when a freshly made provider reports a path.
	 */
	private void saveSettings() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();
		SAFSDAbsoluteProvider extSD = new SAFSDAbsoluteProvider();
		if (extSD.getExtSDSAFPath() != null) {
			editor.putString(SETTING_EXTERNAL_SD_CONTEXT, extSD.getExtSDSAFPath()
					.toString());
		}
		editor.commit();
	}

	private static final String SETTING_EXTERNAL_SD_CONTEXT = "external_sd_context";

	/**
	 * A stored Uri string is parsed back only when the freshly made provider has no path, so a
	 * path already set is not overwritten.
	 */
	private void restoreSettings() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		SAFSDAbsoluteProvider extSD = new SAFSDAbsoluteProvider();
		String extSDContext = settings.getString(SETTING_EXTERNAL_SD_CONTEXT,
				null);
		if (extSD.getExtSDSAFPath() == null && extSDContext != null) {
			extSD.setExtSDSAFPath(Uri.parse(extSDContext));
		}
	}
}
