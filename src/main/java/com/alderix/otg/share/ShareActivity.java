/*
 * Takes a VIEW intent for a content, file or http/https address, turns it into a JSON job holding
 * name, mime and uri, and lets the user pick a destination folder in ChooseFolderActivity.
 * onCreate sets the main device to "IsExternalProvider" before handling the intent. handleSendfile
 * adds the job to selectList and opens the chooser with request code 1. onActivityResult sends
 * code 1 to the download path and code 2 to the upload path; each path fills in every job in
 * selectList with the chosen directory and passes it to AirEliteLocal.fetch.
 */
package com.alderix.otg.share;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.alderix.otg.downloader.AirEliteLocal;
import com.alderix.otg.mainPicker.MainDevicePicker;
import com.alderix.otg.ui.choosefolder.ChooseFolderActivity;
import com.alderix.otg.utils.ext.client.provider.ADATAProviderType;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareActivity extends Activity {
	private final static String TAG = "ShareActivity";
	/**
	 * Jobs built by handleSendfile and finished in onActivityResult; handleSendfile adds one job
	 * for each intent it handles.
	 */
	private List<JSONObject> selectList = new ArrayList<JSONObject>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		// Set before handling, so the "mode" stored in each job and the branch in
		// openOTGFolderOption both read "IsExternalProvider".
		MainDevicePicker.getInstance().setMainDevice("IsExternalProvider");
		// Only VIEW intents that carry a MIME type are handled; otherwise no chooser opens and
		// selectList stays empty.
		if (Intent.ACTION_VIEW.equals(action) && type != null) {
			handleSendfile(intent); 
		}
		
		Log.d(TAG, "onCreate");
	}
	
	public void handleSendfile(Intent intent) {
		Uri filePath = null;
		String mime = null;
		String path = null;
		// The scheme decides how path is taken; any other scheme leaves path null, so no job is
		// made.
		String scheme = intent.getScheme();
		
		if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
			filePath = intent.getData(); //content://xxxx或file:///xxxx
			mime = intent.getType();     //image/jpeg
			path = filePath.getPath();
		} else if (scheme.equals(ContentResolver.SCHEME_FILE)) {
			path = intent.getData().getSchemeSpecificPart();
			mime = intent.getType();
		} else if (scheme.equals("https") || scheme.equals("http")) {
			mime = intent.getType();
			path = intent.getDataString();
		}
		
		Log.d(TAG, "Sendfile:{Path:" + path + ",Type:" + mime + ",URI:" + filePath + "}");
		
		if (path != null) {
			JSONObject downloadJob = new JSONObject();
			try {
				// When path has no slash, lastIndexOf gives -1, so +1 gives 0 and the whole path
				// becomes the name.
				downloadJob.put("name", path.substring(path.lastIndexOf("/") + 1));
				downloadJob.put("mime", mime);
				downloadJob.put("uri", path);
				Log.d(TAG, "JSONConstant:{name:" + downloadJob.getString("name") + "mime:" + downloadJob.getString("mime") + "uri:" + downloadJob.getString("uri") + "}");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// The job is added even if a put failed, in which case it lacks the later keys.
			selectList.add(downloadJob);
			openLocalFolderOption(intent);
		}
	}
	
	private void openLocalFolderOption(Intent intent) {
		Intent chooseFolderIntent = new Intent(ShareActivity.this, ChooseFolderActivity.class);
		Bundle bundle = new Bundle();
		
		bundle.putInt("ProviderType", ADATAProviderType.SDCARD);
		bundle.putString("IsLocalProvider", "IsSdProvider");
		bundle.putString("State", "Download");
		chooseFolderIntent.putExtra("ProviderBundle", bundle);
		// Request code 1 makes onActivityResult run the download path.
		startActivityForResult(chooseFolderIntent, 1);
	}
	
	private void openOTGFolderOption(Intent intent) {
		Intent chooseFolderIntent = new Intent(ShareActivity.this, ChooseFolderActivity.class);
		Bundle bundle = new Bundle();

		// For the external provider, targets the SD card and marks it "IsExternalProvider";
		// otherwise it targets WebDAV with no IsLocalProvider entry.
		if(MainDevicePicker.getInstance().getMainDevice().equals("IsExternalProvider")){
			bundle.putInt("ProviderType", ADATAProviderType.SDCARD);
			bundle.putString("IsLocalProvider", "IsExternalProvider");
		}else{
			bundle.putInt("ProviderType", ADATAProviderType.WEBDAV);
		}
		
		bundle.putString("State", "Upload");
		chooseFolderIntent.putExtra("ProviderBundle", bundle);
		startActivityForResult(chooseFolderIntent, 2);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled results are ignored, and selectList keeps its jobs.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			WiFiWithUSBDownload(data);
		} else if (requestCode == 2 && resultCode == RESULT_OK) {
			WiFiWithUSBUpload(data);
		}
	}
	
	private void WiFiWithUSBDownload(Intent intent) {
		for (JSONObject j : selectList) {
			// The name is appended directly, so the directory must end with a separator for "des"
			// to land inside it, e.g. "/sdcard/Download/" + "b.jpg".
			String dirPath = intent.getStringExtra("currentDir"); //取得從介面選中的路徑
			String name = j.optString("name");
			
			try {
				// Encodes the name in the platform default charset and decodes it as UTF-8, which
				// leaves it unchanged when the default is UTF-8.
				dirPath = dirPath + new String(name.getBytes(), "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			
			try {
				j.put("name", name);
				// handleSendfile never sets "thumbnailPath", so optString gives "" for jobs built
				// there.
				j.put("thumb", j.optString("thumbnailPath"));
				j.put("des", dirPath);
				j.put("mime", j.optString("mime"));
				j.put("isUpload", false);
				j.put("mode", MainDevicePicker.getInstance().getMainDevice());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Jobs are keyed by file name, so an existing task with the same name is removed
			// before fetch starts a new one.
			if (AirEliteLocal.getInstance().getTask(name) != null) {
				AirEliteLocal.getInstance().getTaskPool().remove(name);
			}
			
			Log.d(TAG, "WiFi_DL:{" + j.toString() + "}");
			AirEliteLocal.getInstance().fetch(name, j, false);
		}
	}
	
	private void WiFiWithUSBUpload(Intent intent) {
		for (JSONObject j : selectList) {
			String dirPath = intent.getStringExtra("currentDir"); //取得從介面選中的路徑
			String name = j.optString("name");
			
			try {
				dirPath = dirPath + new String(name.getBytes(), "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			 
			try {
				j.put("name", name);
				j.put("thumb", j.optString("thumbnailPath"));
				j.put("des", dirPath);
				j.put("mime", j.optString("mime"));
				// Identical to the download path except that isUpload is true.
				j.put("isUpload", true);
				j.put("mode", MainDevicePicker.getInstance().getMainDevice());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if (AirEliteLocal.getInstance().getTask(name) != null) {
				AirEliteLocal.getInstance().getTaskPool().remove(name);
			}
			
			Log.d(TAG, "WiFi_UL:{" + j.toString() + "}");
			AirEliteLocal.getInstance().fetch(name, j, false);
		}
	}
}
