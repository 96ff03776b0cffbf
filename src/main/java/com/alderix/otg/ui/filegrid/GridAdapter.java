/*
 * Shows media files as a wall of square ImageViews, one for each JSON object in an
 * insertion-ordered map keyed by "uri". Thumbnails come from AsyncTaskArea's memory cache. Missing
 * ones are loaded by worker tasks only for the visible range and only while the grid is idle, and
 * every task is cancelled once scrolling starts. The constructor registers this adapter as
 * AsyncTaskArea's listener and as the grid's scroll listener. A finished task calls
 * UpdateWorkerInfo, which finds its cell through the uri tag that getView puts on each ImageView,
 * and every bitmap passes through centerSquareScaleBitmap before display.
 */
package com.alderix.otg.ui.filegrid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.alderix.otg.R;
import com.alderix.otg.ui.asyncdownloader.AsyncTaskArea;
import com.alderix.otg.ui.asyncdownloader.AsyncTaskListener;
import com.alderix.otg.ui.asyncdownloader.WorkerInfo;
import com.alderix.otg.utils.ext.utils.MimeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GridAdapter extends BaseAdapter implements AbsListView.OnScrollListener,
		AsyncTaskListener {
	@SuppressWarnings("unused")
	private static final String TAG = "GridAdapter";
	/**
	 * Keyed by "uri", so objects with the same uri share one cell; a later one replaces the
	 * earlier value but keeps its position.
	 */
	private LinkedHashMap<String, JSONObject> mediaItems = new LinkedHashMap<String, JSONObject>();
	boolean mIsLocal = false;
	/**
	 * The first onScroll with visible items starts loading, because no idle-state change arrives
	 * when the grid is first shown.
	 */
	private boolean isFirstEnter = true;
	private Context context;
	private GridView mPhotoWall;
	private String mMediaType;
	private List<JSONObject> sortList;
	/**
	 * Visible window as last reported by onScroll; refreshDisplay can replace the first index.
	 */
	private int mFirstVisibleItem;
	private int mVisibleItemCount;

	public GridAdapter(Context context, List<JSONObject> mItems,
			boolean isLocal, String mediaType, GridView photoWall) {
		this.context = context;
		if (mediaItems == null) {
			mediaItems = new LinkedHashMap<String, JSONObject>();
		}
		for (JSONObject obj : mItems) {
			mediaItems.put(obj.optString("uri"), obj);
		}
		mIsLocal = isLocal;
		mMediaType = mediaType;

		AsyncTaskArea.getInstance().setBaseView(photoWall, this);
		mPhotoWall = photoWall;
		mPhotoWall.setOnScrollListener(this);
	}

	/**
	 * Sets neither context nor mPhotoWall, yet getView, sort and loadBitmaps all read them.
	 */
	public GridAdapter(List<JSONObject> mItems) {
		if (mediaItems == null) {
			mediaItems = new LinkedHashMap<String, JSONObject>();
		}
		for (JSONObject obj : mItems) {
			mediaItems.put(obj.optString("uri"), obj);
		}
	}

	/**
	 * Only replaces objects whose uri is already present. For uris "a" (present) and "z" (absent),
	 * "a" gets the new object and "z" is skipped. The grid is not notified.
	 */
	public void addList(JSONArray items, boolean isLocal) {
		for (int i = 0; items.length() > i; i++) {
			String key = items.optJSONObject(i).optString("uri");
			if (mediaItems.get(key) != null) {

				mediaItems.put(key, items.optJSONObject(i));
			}
		}
		mIsLocal = isLocal;
	}

	public void deleteList(List<JSONObject> mItems) {
		for (JSONObject obj : mItems) {
			String key = obj.optString("uri");
			if (mediaItems.get(key) != null) {
				mediaItems.remove(key);
			}
		}
	}

	public HashMap<String, JSONObject> findMediaList() {
		return mediaItems;
	}

	public String getMediaType() {
		return mMediaType;
	}

	/**
	 * Loads with the last reported visible count. Before any onScroll that count is 0, so nothing
	 * loads.
	 */
	public void refreshDisplay(int currentIndex) {
		if (mediaItems == null) {
			mediaItems = new LinkedHashMap<String, JSONObject>();
		}

		mFirstVisibleItem = currentIndex;
		loadBitmaps(mFirstVisibleItem, mVisibleItemCount);
	}

	/**
	 * The first entry of sort_function sorts by "name"; any other value sorts by "date_modify".
	 */
	public void sort(String sort) {
		if (sortList == null) {
			sortList = new ArrayList<JSONObject>();
		}

		sortList = new ArrayList<JSONObject>(mediaItems.values());// create sort
																	// array
		// == Sort by name ==
		if (sort.equals(context.getResources().getStringArray(
				R.array.sort_function)[0]))
			sortbyName();
		else
			sortbyDate();

		mediaItems.clear();
		for (JSONObject obj : sortList) {
			mediaItems.put(obj.optString("uri"), obj);
		}
		// Loads thumbnails for whatever items now fall inside the visible window after the
		// reorder.
		refreshDisplay(mFirstVisibleItem);
		notifyDataSetChanged();
	}

	private void sortbyDate() {
		Comparator<JSONObject> CR_Comparator = new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject obj1, JSONObject obj2) {
				String lh_Date = obj1.optString("date_modify");
				String rh_Date = obj2.optString("date_modify");

				// Dates are compared as text, so the order is chronological only when the stored
				// format sorts that way as text.
				return lh_Date.compareTo(rh_Date);
			}
		};
		Collections.sort(sortList, CR_Comparator);
	}

	private void sortbyName() {
		Comparator<JSONObject> CR_Comparator = new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject obj1, JSONObject obj2) {
				String lh_Name = obj1.optString("name");
				String rh_Name = obj2.optString("name");

				return lh_Name.compareTo(rh_Name);
			}
		};
		Collections.sort(sortList, CR_Comparator);
	}

	@Override
	public int getCount() {
		return mediaItems.size();
	}

	@Override
	public Object getItem(int position) {
		return new ArrayList<JSONObject>(mediaItems.values()).get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ImageView imgView;
		// Only ImageView instances are reused; any other convertView is replaced by a new cell.
		if (convertView != null && convertView instanceof ImageView) {
			imgView = (ImageView) convertView;
		} else {
			imgView = new ImageView(context);
			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			int width = wm.getDefaultDisplay().getWidth();
			int height = wm.getDefaultDisplay().getHeight();
			int length = 0;
			// The cell edge is a third of the shorter screen side: 720x1280 gives 240 px.
			if (width > height) {
				length = height / 3;
			} else {
				length = width / 3;
			}
			imgView.setLayoutParams(new GridView.LayoutParams(length, length));
			imgView.setPadding(15, 15, 15, 15);
		}
		JSONObject obj = new ArrayList<JSONObject>(mediaItems.values())
				.get(position);
		// 文件绝对路径
		String uri = obj.optString("uri");
		// The uri tag is how loadBitmaps and UpdateWorkerInfo find this cell with findViewWithTag
		// after it may have been recycled.
		imgView.setTag(uri);
		String mime = obj.optString("mime");
		if (MimeUtil.isImage(mime) || MimeUtil.isVideo(mime)
				|| MimeUtil.isAudio(mime)) {
			String thumbnailPath = obj.optString("thumbnailPath");
			if (mIsLocal) {
				// 设置图片保留原样
				imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			} else {
				// 设置图片按照父窗口的尺寸大小缩放
				imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			// 尝试加载图片
			if (MimeUtil.isImage(mime)) {
				// setImageView only reads the memory cache; loading a missing bitmap is left to
				// loadBitmaps.
				setImageView(uri, imgView, R.drawable.df_photo);
			} else if (MimeUtil.isVideo(mime)) {
				setImageView(uri, imgView, R.drawable.df_video);
			} else if (MimeUtil.isAudio(mime)) {
				setImageView(uri, imgView, R.drawable.df_music);
			}
		}

		if (obj.optBoolean("isSelect"))
			imgView.setBackgroundResource(R.color.blue);
		else
			imgView.setBackgroundColor(Color.WHITE);
		return imgView;
	}

	private static class ViewHolder {
		ImageView image;
	}

	private void setImageView(String imageUrl, ImageView imageView,
			int defaultResId) {
		Bitmap bitmap = AsyncTaskArea.getInstance().getBitmapFromMemoryCache(
				imageUrl);

		// A failed crop returns null, so the placeholder is shown even when a bitmap is cached.
		Bitmap _img = centerSquareScaleBitmap(bitmap);

		if (_img != null) {
			imageView.setImageBitmap(_img);
		} else {
			imageView.setImageResource(defaultResId);
		}
	}

	public Bitmap centerSquareScaleBitmap(Bitmap bitmap) {
		if (bitmap == null)
			return null;

		// Crops a mutable copy, so the bitmap held in the memory cache is left untouched.
		Bitmap thumbnailImage = bitmap.copy(bitmap.getConfig(), true);
		int intWidthOrg = thumbnailImage.getWidth();
		int intHeightOrg = thumbnailImage.getHeight();
		int intEdgeLength = 0;

		// 仅当长宽比例差异较大时，才裁剪为以中心为准的正方形
		if (intWidthOrg * 0.7 >= intHeightOrg) {
			intEdgeLength = intHeightOrg;
		} else if (intHeightOrg * 0.7 >= intWidthOrg) {
			intEdgeLength = intWidthOrg;
		}

		try {
			if (intEdgeLength > 0 && intWidthOrg >= intEdgeLength
					&& intHeightOrg >= intEdgeLength) {
				int intXStart = (intWidthOrg - intEdgeLength) / 2;
				int intYStart = (intHeightOrg - intEdgeLength) / 2;

				thumbnailImage = Bitmap.createBitmap(thumbnailImage, intXStart,
						intYStart, intEdgeLength, intEdgeLength);
			}
		} catch (Exception e) {
			// Any failure while cropping yields null, which callers treat as not cached.
			thumbnailImage = null;
		}

		return thumbnailImage;
	}

	/**
	 * For each visible position, a cached bitmap is drawn into the cell tagged with its uri.
	 * Otherwise a worker task is started on LIMITED_TASK_EXECUTOR with the item's JSON text and
	 * added to the task list that cancelAllTasks stops. An exception, such as a position past the
	 * end after items were removed, is printed and ends the loop early.
	 */
	private void loadBitmaps(int firstVisibleItem, int visibleItemCount) {
		try {
			for (int i = firstVisibleItem; i < firstVisibleItem
					+ visibleItemCount; i++) {
				// Rebuilds the value list on every iteration to reach position i.
				JSONObject obj = new ArrayList<JSONObject>(mediaItems.values())
						.get(i);
				String imageUrl = obj.optString("uri");
				Bitmap bitmap = AsyncTaskArea.getInstance()
						.getBitmapFromMemoryCache(imageUrl);
				Bitmap _img = centerSquareScaleBitmap(bitmap);

				if (_img == null) {
					AsyncTaskArea.BitmapWorkerTask task = AsyncTaskArea.getInstance()
							.createNewWorkerTask();
					task.executeOnExecutor(
							AsyncTaskArea.LIMITED_TASK_EXECUTOR,
							obj.toString());
					AsyncTaskArea.getInstance().getAsyncWorkerTask().add(task);
				} else {
					ImageView imageView = (ImageView) mPhotoWall
							.findViewWithTag(imageUrl);
					if (imageView != null && _img != null) {
						imageView.setImageBitmap(_img);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Only records the window; loading after the first time waits for onScrollStateChanged.
		mFirstVisibleItem = firstVisibleItem;
		mVisibleItemCount = visibleItemCount;

		// 下载的任务应该由onScrollStateChanged里调用，但首次进入程序时onScrollStateChanged并不会调用，
		// 因此在这里为首次进入程序开启下载任务。
		if (isFirstEnter && visibleItemCount > 0) {
			loadBitmaps(mFirstVisibleItem, mVisibleItemCount);
			isFirstEnter = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 仅当GridView静止时才去下载图片，GridView滑动时取消所有正在下载的任务
		if (scrollState == SCROLL_STATE_IDLE) {
			loadBitmaps(mFirstVisibleItem, mVisibleItemCount);
		} else {
			// Cancels every task, including those for cells still on screen; the next idle state
			// starts them again.
			AsyncTaskArea.getInstance().cancelAllTasks();
		}
	}

	@Override
	public void UpdateWorkerInfo(WorkerInfo workerInfo) {
		String imageUrl = workerInfo.getSource().optString("uri");
		// If the cell has scrolled away or now shows a different uri, no view carries this tag and
		// the result is dropped.
		ImageView imageView = (ImageView) mPhotoWall.findViewWithTag(imageUrl);
		Bitmap _img = centerSquareScaleBitmap(workerInfo.getBitmap());

		if (imageView != null && _img != null) {
			imageView.setImageBitmap(_img);
		}
	}
}
