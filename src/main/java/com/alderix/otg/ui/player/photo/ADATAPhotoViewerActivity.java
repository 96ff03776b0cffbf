/*
 * Shows a list of photos in a full-screen paged reader, starting at a chosen photo. onCreate
 * parses the extras' JSON string into a list of entries that each hold a "uri", plus a zero-based
 * start index. It then picks a page adapter by provider type: for WEBDAV and CGI, pages come
 * through a downloading loader over the same list; for other types, each uri is decoded and opened
 * as a local File. The reader's position lives in a static ReaderState that later instances reuse,
 * and it is reassigned on every pause. Pressing back returns the reader's current page as the
 * result extra "index".
 */
package com.alderix.otg.ui.player.photo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.alderix.otg.R;
import com.alderix.otg.utils.ext.client.provider.ADATAProviderType;
import com.alderix.otg.utils.ext.utils.reader.CachedFileDownloader;
import com.alderix.otg.utils.ext.utils.reader.FileLoader;
import com.alderix.otg.utils.ext.utils.reader.ImageFileAdapter;
import com.alderix.otg.utils.ext.utils.reader.ImageLoaderPageAdapter;
import com.alderix.otg.utils.ext.utils.reader.PageReader;
import com.alderix.otg.utils.ext.utils.reader.ReaderState;
import com.alderix.otg.utils.ext.utils.reader.Scale;

import java.io.File;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADATAPhotoViewerActivity extends SherlockFragmentActivity {
	public static final String KEY_PHOTO_LIST = "photo_list";
	/**
	 * Static, so the inner adapters can read it through the outer class; each onCreate replaces it
	 * with the newly parsed list.
	 */
	private static JSONArray mList = null;
	private int mPage;
	private static MyLoader mRetainedLoader;
	/**
	 * Kept across instances: the first onCreate builds it from preferences, and later ones reuse
	 * the state saved by onPause and only move its page.
	 */
	private static ReaderState mReaderState;
	private PageReader mReader;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(null);
		getActionBar().setIcon(R.drawable.adata_logo);
		Bundle bd = getIntent().getExtras();
		// Expected shape is {"list":[{"uri":...},...],"index":n}. On a parse error only the stack
		// trace is printed, so mList keeps its previous value and mPage stays 0.
		String strList = bd.getString(KEY_PHOTO_LIST);
		try {
			JSONObject jsObj = new JSONObject(strList);
			mList = jsObj.getJSONArray("list");
			mPage = jsObj.getInt("index");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The loader is built for every provider type, but only the WEBDAV/CGI branch below hands
		// it to an adapter.
		mRetainedLoader = new MyLoader(this, mList);
		mRetainedLoader.initializeAndStart(true);
		Log.e(null,"~~~~~mRetainedLoader_State1~~~~~"+mRetainedLoader.getState());

		//create adapter
		mReader = new PageReader(this);
		mReader.setUseDarkSpinner(true);
		mReader.setBackgroundColor(Color.BLACK);
		// Reader pages are one-based, so a start index of 0 becomes page 1.
		if(mReaderState==null){
			mReaderState = ReaderState.createFromPreference(this, "");
			mReaderState.setPage(mPage+1);
		}else{
			mReaderState.setPage(mPage+1);
		}
		Log.e(null,"~~~~~mReaderPage~~~~~"+mReaderState.getPage());
		int type =bd.getInt("ProviderType");
		// WebDAV and CGI providers go through the downloading loader; all other types read the uri
		// directly as a local file path.
		if(type==ADATAProviderType.WEBDAV || type==ADATAProviderType.CGI){
			mReader.setAdapter(new ImageLoaderPageAdapter(mRetainedLoader),mReaderState);
			Log.d(null, "~~~mReaderState.getCurrentPage~~~:"+mReaderState.getPage());
			Log.d(null, "~~~mReader.getPageCount~~~:"+mReader.getPageCount());
			Log.d(null, "~~~mReader.getCurrentPage~~~:"+mReader.getCurrentPage());
		}
		else{
			mReader.setAdapter(new MyAdapter(this, mList),mReaderState);
		}
		
		// Portrait fits the width, landscape the height.
		int ori = getResources().getConfiguration().orientation;
		if (ori == Configuration.ORIENTATION_PORTRAIT) {
			mReader.setDefaultScale(Scale.FIT_WIDTH);
		} else {
			mReader.setDefaultScale(Scale.FIT_HEIGHT);
		}
		setContentView(mReader);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mReader.refresh();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Bitmaps are released while paused and redrawn by refresh in onResume; the state is saved
		// afterwards so the next instance reopens the same page.
		mReader.recycleBitmap();
		saveReaderState();
	}

	protected void saveReaderState() {
		mReaderState = mReader.getReaderState();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The reader's current page is one-based. 0 is sent only when no reader exists. The key is
		// still passed to super, so normal back handling follows.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent thisIntent = new Intent();
			if (mReader != null) {
				thisIntent.putExtra("index", mReader.getCurrentPage());
			}
			else {
				thisIntent.putExtra("index", 0);
			}
			
			setResult(Activity.RESULT_OK, thisIntent);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private class MyAdapter extends ImageFileAdapter{
		JSONArray mJsonArray;
		public MyAdapter(Context context) {
			super(context);
			execute(null);
		}

		public MyAdapter(Context context, JSONArray jsonArray) {
			super(context);
			mJsonArray = jsonArray;
			execute(null);	
		}

		@Override
		public int getPageCount() {
			// The count comes from the static list, which onCreate sets to the same array this
			// adapter was given.
			return mList.length();
		}

		@Override
		protected File getDataInBackground(int page) {
			// page is one-based, so page 1 reads entry 0. The uri is URL-decoded, so "%20" becomes
			// a space, before it is wrapped in a File; a failed lookup is only printed.
			int id=page-1;
			String uriString = "";
			try {			
				uriString = mJsonArray.getJSONObject(id).getString("uri");
				uriString = URLDecoder.decode(uriString, "UTF-8");
				Log.d(null, "page: " + page + ", uri="+uriString);
			} catch (Exception e) {
				e.printStackTrace();	
			}
			return new File(uriString);
		}
	}
	
	/**
	 * Gives the downloader the number of files and the decoded uri of each entry; downloadFile
	 * only delegates.
	 */
	private class MyLoader extends CachedFileDownloader{
		JSONArray mJsonArray;
        public MyLoader(Context context) {
            super(context);
        }

        public MyLoader(Context context, JSONArray jsonArray) {
            super(context);
            mJsonArray=jsonArray;
        }

        @Override
        protected int downloadFile(File dst, String path) {
            return super.downloadFile(dst, path);
        }

        @Override
        protected int getFileCount() {
        	return mJsonArray.length();
        }

        @Override
        public String getUri(int id) {
        	String uriString = "";
			try {			
				// id indexes the array directly, with no offset, unlike MyAdapter's page-1.
				uriString = mJsonArray.getJSONObject(id).getString("uri");
		    	uriString = URLDecoder.decode(uriString, "UTF-8");
		    	Log.d(null, "~~~~WellCome~~~~");
			} catch (Exception e) {
				e.printStackTrace();	
			}
            return uriString;
        }
    }

	private static class MyUriImageAdapter extends ImageLoaderPageAdapter {
		private final FileLoader mLoader;
		public MyUriImageAdapter(FileLoader loader) {
			super(loader);
			mLoader = loader;
			// The adapter registers itself with the loader to receive its callbacks.
			mLoader.addCallback(this);
		}

		@Override
		public int getPageCount() {
			return mList.length();
		}
	}
	
}
