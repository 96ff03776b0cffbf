/*
 * Shows albums as square grid cells, each with a thumbnail and an artist and name label. Album
 * JSON objects live in one insertion-ordered map keyed by "name" joined to "album_artist", so two
 * objects with the same pair become a single cell. A grid position is an index into the map's
 * iteration order, so sort reorders cells by rebuilding the map. getView binds a placeholder and
 * label first, then asks the shared image cache for the thumbnail; the callback draws only if the
 * cell still shows the same album.
 */
package com.alderix.otg.ui.filegrid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alderix.otg.R;
import com.alderix.otg.utils.ext.cache.ADATACacheCallback;
import com.alderix.otg.utils.ext.cache.ADATAImageCache;
import com.alderix.otg.utils.ext.utils.MimeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

public class AlbumGridAdapter extends BaseAdapter {
	/**
	 * The key is the plain concatenation of the two fields: name "Blue" and album_artist "Joni"
	 * give "BlueJoni", and a missing field adds "" because optString returns an empty string.
	 */
	private LinkedHashMap<String, JSONObject> mediaItems = new LinkedHashMap<String, JSONObject>();
	boolean mIsLocal = false;
	Context context;
	private List<JSONObject> sortList;

	public AlbumGridAdapter(Context context, List<JSONObject> mItems,
			boolean isLocal) {
		if (mediaItems == null) {
			mediaItems = new LinkedHashMap<String, JSONObject>();
		}
		// A later object with an existing key replaces the stored value but keeps the earlier
		// object's place in the order, since a LinkedHashMap orders by first insertion.
		for (JSONObject obj : mItems) {
			String key = obj.optString("name")
					+ obj.optString("album_artist");
			mediaItems.put(key, obj);
		}
		this.context = context;
		mIsLocal = isLocal;
	}

	/**
	 * Removes by the same composite key used to insert. The grid is not notified here, so the
	 * caller has to refresh it.
	 */
	public void deleteList(List<JSONObject> mItems) {
		for (JSONObject obj : mItems) {
			String key = obj.optString("name")
					+ obj.optString("album_artist");
			if (mediaItems.get(key) != null) {
				mediaItems.remove(key);
			}
		}
	}

	/**
	 * Returns the live map, not a copy, so a caller's edits change what the grid shows.
	 */
	public HashMap<String, JSONObject> findMediaList() {
		return mediaItems;
	}

	public void sort(String sort) {
		if (sortList == null) {
			sortList = new ArrayList<JSONObject>();
		}

		// Only the first entry of sort_music_function sorts by name. Any other value keeps the
		// current order, but the map is still rebuilt and the grid refreshed.
		sortList = new ArrayList<JSONObject>(mediaItems.values());// create sort
																	// array
		// == Sort by name ==
		if (sort.equals(context.getResources().getStringArray(
				R.array.sort_music_function)[0]))
			sortbyName();

		// Clearing first matters because re-putting existing keys into a LinkedHashMap would not
		// move them, and the new order would be lost.
		mediaItems.clear();
		for (JSONObject obj : sortList) {
			String key = obj.optString("name")
					+ obj.optString("album_artist");
			mediaItems.put(key, obj);
		}
		notifyDataSetChanged();
	}

	private void sortbyName() {
		Comparator<JSONObject> CR_Comparator = new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject obj1, JSONObject obj2) {
				String lh_Name = obj1.optString("name");
				String rh_Name = obj2.optString("name");

				// String.compareTo orders by character code and is case-sensitive, so "Zebra"
				// sorts before "apple".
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
		// Copies every value into a new list on each call, so each lookup costs time proportional
		// to the number of albums.
		return new ArrayList<JSONObject>(mediaItems.values()).get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView;
		// A recycled row keeps the size and padding it got when it was first inflated.
		if (convertView != null) {
			rowView = convertView;
		} else {
			LayoutInflater inflater = LayoutInflater.from(context);
			rowView = inflater.inflate(R.layout.griditem_album, null);
			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			int width = wm.getDefaultDisplay().getWidth();
			int height = wm.getDefaultDisplay().getHeight();
			int length = 0;
			// The cell edge is a third of the shorter screen side. A 1080x1920 display gives
			// 1080/3 = 360 px cells in either orientation.
			if (width > height) {
				length = height / 3;
			} else {
				length = width / 3;
			}
			rowView.setLayoutParams(new AbsListView.LayoutParams(length, length));
			rowView.setPadding(15, 15, 15, 15);
		}

		FrameLayout layout = (FrameLayout) rowView
				.findViewById(R.id.grid_background);
		final ImageView imgView = (ImageView) rowView
				.findViewById(R.id.img_album);
		final LinearLayout linearLayout = (LinearLayout) rowView
				.findViewById(R.id.album_tag);

		TextView txtAlbumName = (TextView) rowView
				.findViewById(R.id.txt_album_name);
		final JSONObject obj = new ArrayList<JSONObject>(mediaItems.values())
				.get(position);
		// The cell's image is tagged with the album it now shows, so a late thumbnail of the
		// album it showed before is not drawn into it.
		imgView.setTag(obj);

		String name = obj.optString("name");
		String artist = obj.optString("artist");
		// An empty name hides the label. Otherwise the label reads "artist - name", for example
		// "Joni - Blue", using the "artist" field rather than the key's "album_artist".
		if (name == "" || name.length() <= 0) {
			linearLayout.setVisibility(View.INVISIBLE);
		} else {
			// 设置专辑名称
			txtAlbumName.setText(name);
			linearLayout.setVisibility(View.VISIBLE);
			if (artist != "" && artist.length() > 0) {
				txtAlbumName.setText(artist + " - " + name);
			}
		}

		// Only image, video and audio MIME types get a scale type, placeholder and thumbnail
		// fetch. Other types leave the image view as it is.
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
			// 设置默认的图片4文件类型ui
			if (MimeUtil.isImage(mime)) {
				// The placeholder is set before the fetch so the cell shows something until the
				// cache answers, possibly later.
				imgView.setImageResource(R.drawable.df_photo);
			} else if (MimeUtil.isVideo(mime)) {
				imgView.setImageResource(R.drawable.df_video);
			} else if (MimeUtil.isAudio(mime)) {
				imgView.setImageResource(R.drawable.df_music);
			}
			// 尝试加载图片
			if (thumbnailPath != null)
				ADATAImageCache.getInstance().fetch(thumbnailPath,
						new ADATACacheCallback<String, Drawable>() {
							public void onCache(String url, Drawable item) {
								if (imgView.getTag() != obj)
									return;
								imgView.setImageDrawable(item);
								// Once a thumbnail is drawn, the label is hidden so it does not
								// cover the artwork.
								linearLayout.setVisibility(View.INVISIBLE);
							}

							@Override
							public void onProgress(String url, long loaded,
									long total) {

							}

							@Override
							public void onFail(String url, String reason) {

							}
						}, true);
		}

		// The background is set on every bind so a recycled row never keeps the selection colour
		// of the album it showed before.
		if (obj.optBoolean("isSelect"))
			rowView.setBackgroundResource(R.color.blue);
		else
			rowView.setBackgroundColor(Color.WHITE);
		return rowView;
	}
}
