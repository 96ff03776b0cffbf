/*
 * Builds one row of the file list (checkbox, 100x100 thumbnail and text) and loads file thumbnails
 * through the shared AsyncTaskArea worker pool. Rows built with a listener also start a timed scan
 * on the main thread that, for about the first 600 ms, keeps cancelling every pending thumbnail
 * task, then asks the listener to refresh the list and finally switches the scan off. The scan
 * state (cancelLoad, TimeCount) and the listener are static, so all rows share one cancel window,
 * and each new row resets it. When a worker task finishes, UpdateWorkerInfo runs setFileEntry
 * again with the task's JSON.
 */
package com.alderix.otg.ui.filelist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alderix.otg.R;
import com.alderix.otg.ui.asyncdownloader.AsyncTaskArea;
import com.alderix.otg.ui.asyncdownloader.AsyncTaskListener;
import com.alderix.otg.ui.asyncdownloader.WorkerInfo;
import com.alderix.otg.utils.ext.cache.ADATACacheCallback;
import com.alderix.otg.utils.ext.cache.ADATAImageCache;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class ListEntryView extends LinearLayout implements AsyncTaskListener {
	
	private static final String TAG = "ListEntryView";

	/**
	 * One scan step every 300 ms; the scan stops after 600 ms / 300 ms plus two more steps.
	 */
	private static final int REFRESH_DELAY_PERIOD_MS = 300;
	private static final int MAXIMUM_RESRESH_TIME = 600;
	
	private Handler mHandler;
	private TextView mTextView;
	public  ImageView mImageView;
	public  CheckBox mCheckBox;
	
	/**
	 * True while the cancel window or the refresh step is still running; false once the scan has
	 * ended.
	 */
	private static boolean cancelLoad = true;
	private static int TimeCount = 0;
	
	private static OnFileListListener onFileListListener;
	
	public interface OnFileListListener {
		public void onRefreshViewer();
	}	

	public ListEntryView(Context context) {
		super(context);
		init(context);
	}

	public ListEntryView(Context context, JSONObject fileEntry, OnFileListListener onlistener) {
		super(context);
		init(context);
		createRealTimeView(onlistener);
	}

	/**
	 * Replaces the shared static listener with this row's, so the refresh goes to the most
	 * recently given listener.
	 */
	private void createRealTimeView(OnFileListListener onlistener) {
		onFileListListener = onlistener;
		mHandler.postDelayed(limitedTimeScan, REFRESH_DELAY_PERIOD_MS);
		AsyncTaskArea.getInstance().setBaseView(this, this);
	}
	
	private void init(Context context) {
		int padding = 5;

		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setPadding(padding, padding, padding, padding);

		// Inflated without a parent, so the layout's own parameters are dropped and addView gives
		// it default ones.
		mTextView = (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, null);
		mTextView.setTextColor(context.getResources().getColor(R.color.text_color));
		mImageView = new ImageView(context);
		mImageView.setAdjustViewBounds(true);
		mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		mImageView.setLayoutParams(new LinearLayout.LayoutParams(100, 100));
		
		mCheckBox = new CheckBox(context);
		
		addView(mCheckBox);
		addView(mImageView);
		addView(mTextView);
		
		setBackgroundResource(R.drawable.list_item_background);
		
		if (mHandler == null) {
			mHandler = new Handler();
		}
		
		// Static, so building any row restarts the shared cancel window.
		TimeCount = 0;
	}

	/**
	 * With TimeCount 0 or 1 the window is restarted at 0, which delays the refresh. With
	 * cancelLoad false a new scan is started. With TimeCount 2 or more and the scan still running,
	 * nothing changes. The JSON then drives thumbnail loading and the selection state, but not the
	 * row text.
	 */
	public void setFileEntry(JSONObject json, int test) throws JSONException {
		Log.d(TAG, "FileEntry:" + json);
		if (cancelLoad == true && TimeCount*REFRESH_DELAY_PERIOD_MS < MAXIMUM_RESRESH_TIME) {
			TimeCount = 0;
		} else if (cancelLoad == false){
			cancelLoad = true;
			TimeCount = 0;
			mHandler.postDelayed(limitedTimeScan, REFRESH_DELAY_PERIOD_MS);
		}
		loadBitmaps(json);

		if(json.optBoolean("isSelect")){
			mCheckBox.setChecked(json.optBoolean("isSelect"));
			this.setBackgroundResource(R.drawable.list_bg_p);
		}else{			
			mCheckBox.setChecked(false);
			this.setBackgroundResource(R.drawable.list_bg);
		}
	}
	
	/**
	 * Sets the text from "name" and the selection look, but starts no thumbnail loading.
	 */
	public void setFileEntry(JSONObject json) throws JSONException {
		String name = json.optString("name");
	
		mTextView.setText(name);

		if(json.optBoolean("isSelect")){
			mCheckBox.setChecked(json.optBoolean("isSelect"));
			this.setBackgroundResource(R.drawable.list_bg_p);
		}else{			
			mCheckBox.setChecked(false);
			this.setBackgroundResource(R.drawable.list_bg);
		}
	}


	public void setImageResource(String url, int drawableId) {
		setImageView(url, mImageView, drawableId);
	}
	public void clearImage() {
		mImageView.setImageResource(R.drawable.doc);
	}

	/**
	 * Only a cache hit changes the image; progress and failure callbacks are ignored, so the
	 * current image stays on failure.
	 */
	public void setImageResource(String cachePath) {
		ADATAImageCache.getInstance().fetch(cachePath, new ADATACacheCallback<String, Drawable>() {

			@Override
			public void onProgress(String key, long current, long total) {

			}

			@Override
			public void onFail(String key, String message) {

			}

			@Override
			public void onCache(String key, Drawable item) {
				mImageView.setImageDrawable(item);
				
			}
		}, true);
	}
	public  void setImageResource(int resId) {
		mImageView.setImageResource(resId);
	}


	public void setText(String msg) {
		mTextView.setText(msg);
	}
	
	public void setTextColor(int color){
		mTextView.setTextColor(color);
	}

	public  void setImageResource(Bitmap image) {
		mImageView.setImageBitmap(image);
	}

	public  void setImageDrawable(Drawable image) {
		mImageView.setImageDrawable(image);
	}

	/**
	 * Shows the memory-cached bitmap for url, or the drawableId placeholder on a miss.
	 */
	private void setImageView(String url, ImageView imageView, int drawableId) {
		Bitmap bitmap = AsyncTaskArea.getInstance().getBitmapFromMemoryCache(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageResource(drawableId);
		}
	}

	/**
	 * Directories get no thumbnail. On a cache miss a worker gets the whole JSON as a string and
	 * is registered with AsyncTaskArea so cancelAllTasks can reach it. On a hit the bitmap goes to
	 * a child view tagged with the uri, if one exists.
	 */
	private void loadBitmaps(JSONObject json) {
		String url = json.optString("uri");
		boolean isDir = json.optBoolean("isDirectory");
		if (isDir == false) {
			Bitmap bitmap = AsyncTaskArea.getInstance().getBitmapFromMemoryCache(url);
			if (bitmap == null) {
				AsyncTaskArea.BitmapWorkerTask task = AsyncTaskArea.getInstance().createNewWorkerTask();
				task.executeOnExecutor(AsyncTaskArea.LIMITED_TASK_EXECUTOR,
						json.toString());
				AsyncTaskArea.getInstance().getAsyncWorkerTask().add(task);
			} else {
				ImageView imageView = (ImageView) findViewWithTag(url);
				if ((imageView != null) && (bitmap != null)) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	}

	/**
	 * Re-running setFileEntry also calls loadBitmaps, which now finds the finished bitmap in the
	 * cache.
	 */
	@Override
	public void UpdateWorkerInfo(WorkerInfo workerinfo) {
		try {
			setFileEntry(workerinfo.getSource(), 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * From a fresh start: at 300 ms TimeCount 0→1 and at 600 ms 1→2, each time cancelling all
	 * tasks. At 900 ms 2→3 and onRefreshViewer runs. At 1200 ms 3×300 exceeds 600, so the scan
	 * ends and cancelLoad becomes false.
	 */
	private Runnable limitedTimeScan = new Runnable() {
		
		@Override
		public void run() {
			if (cancelLoad == true) {
				if ((TimeCount * REFRESH_DELAY_PERIOD_MS) < MAXIMUM_RESRESH_TIME) {
					TimeCount++;
					AsyncTaskArea.getInstance().cancelAllTasks();
					mHandler.postDelayed(limitedTimeScan, REFRESH_DELAY_PERIOD_MS);
				} else if (TimeCount * REFRESH_DELAY_PERIOD_MS == MAXIMUM_RESRESH_TIME) {
					TimeCount++;
					mHandler.postDelayed(limitedTimeScan, REFRESH_DELAY_PERIOD_MS);
					onFileListListener.onRefreshViewer();
				} else {
					mHandler.removeCallbacks(limitedTimeScan);
					cancelLoad = false;
				}
			}
			
		}
	};

}
