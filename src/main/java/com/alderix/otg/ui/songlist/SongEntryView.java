/*
 * Horizontal list row with a 100 by 100 cropped thumbnail beside a title, filled from a JSON song
 * item. Both entry setters set the title, show the music icon first, and for audio types request a
 * thumbnail from the shared image cache, whose callback puts the drawable into the image view.
 * setCursorEntry reads the thumbnail path stored in the item, while setCGIEntry derives it from
 * the item's path and the gateway address.
 */
package com.alderix.otg.ui.songlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alderix.otg.AirElite;
import com.alderix.otg.R;
import com.alderix.otg.Webdav;
import com.alderix.otg.utils.ext.cache.ADATACacheCallback;
import com.alderix.otg.utils.ext.cache.ADATAImageCache;
import com.alderix.otg.utils.ext.utils.MimeUtil;
import com.alderix.otg.utils.ext.utils.UrlUtil;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class SongEntryView extends LinearLayout {

	private ImageView mImageView;
	private TextView mTextView;

	public SongEntryView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setPadding(5, 5, 5, 5);

		// Inflated with a null parent, so the standard list item's layout params are not applied
		// and LinearLayout defaults are used when it is added.
		mTextView = (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1,null);
		mTextView.setTextColor(context.getResources().getColor(R.color.text_color));
		mImageView = new ImageView(context);
		mImageView.setAdjustViewBounds(true);
		mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Fixed 100 by 100 pixel size; CENTER_CROP scales the image to fill it and cuts off the
		// overflow.
		mImageView.setLayoutParams(new LayoutParams(100, 100));

		addView(mImageView);
		addView(mTextView);

	}

	public void setCursorEntry(JSONObject item) throws JSONException {
		mTextView.setText(item.optString("title"));
		String uri = item.optString("uri");

		String mime = item.optString("mime");
		// The music icon is the placeholder; it stays for non-audio mimes and when the fetch
		// fails, since onFail does nothing.
		setImageResource(R.drawable.type_music);

		if (MimeUtil.isAudio(mime)) {
			String thumNailPath = item.optString("thumbnailPath");
			if (thumNailPath != null) {
				setImageResource(thumNailPath);
			}
		}
	}

	// Use by CGI
	public void setCGIEntry(JSONObject item) throws JSONException {
		mTextView.setText(item.optString("title"));
		String uri = Webdav.getPrefix(AirElite.gatewayIP)
				+ item.optString("path");
		// Mime is inferred from the file name in path rather than read from the item.
		String mime = MimeUtil.getMimeTypeFromFilename(item.optString("path"));
		setImageResource(R.drawable.type_music);

		if (MimeUtil.isAudio(mime)) {
			// Thumbnail URL is the gateway thumbnail prefix, then the encoded path, then ".jpg"; a
			// path /a/b.mp3 gives prefix + encoded /a/b.mp3 + ".jpg".
			String thumNailPath = Webdav.getThumbnailPrefix(AirElite.gatewayIP)
					+ UrlUtil.encodePath(item.optString("path")) + ".jpg";

			setImageResource(thumNailPath);
		}
	}

	/**
	 * Only onCache acts, setting the fetched drawable; progress and failure callbacks leave the
	 * current image in place.
	 */
	public void setImageResource(String thumbnailPath) {
		ADATAImageCache
				.getInstance()
				.fetch(thumbnailPath,
						new ADATACacheCallback<String, Drawable>() {

							@Override
							public void onCache(String key, Drawable item) {
								mImageView.setImageDrawable(item);
							}

							@Override
							public void onProgress(String key, long current,
									long total) {
							}

							@Override
							public void onFail(String key, String error) {
							}
						}, true);
	}

	public void setImageResource(int iconId) {
		mImageView.setImageResource(iconId);
	}

	public void setImageDrawable(Drawable thumb) {
		mImageView.setImageDrawable(thumb);
	}

}
