/*
 * List adapter that draws JSON task descriptions as transfer rows. Each row shows the task's name,
 * an uploading or downloading label, and an icon chosen from the MIME type. When the task has a
 * thumbnailPath, the image cache fetches a thumbnail for the row. The list given to setTasks is
 * used as it is, and no change notification is sent.
 */
package com.alderix.otg.ui.transmission;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alderix.otg.R;
import com.alderix.otg.utils.ext.cache.ADATACacheCallback;
import com.alderix.otg.utils.ext.cache.ADATAImageCache;
import com.alderix.otg.utils.ext.utils.MimeUtil;

import java.util.List;

import org.json.JSONObject;

public class TransmissionAdapter extends BaseAdapter {

	private Context mContext = null;
	private List<JSONObject> tasks = null;

	public TransmissionAdapter(Context context) {
		this.mContext = context;
	}

	public TransmissionAdapter(Context context, Handler handler) {
		this.mContext = context;
	}

	/**
	 * Stores the caller's list; the caller must call notifyDataSetChanged for the rows to refresh.
	 */
	public void setTasks(List<JSONObject> taskList) {
		tasks = taskList;
	}

	@Override
	public int getCount() {
		// With no list set, the adapter reports zero rows, so getView is not asked for a position.
		return tasks == null ? 0 : tasks.size();
	}

	@Override
	public Object getItem(int position) {
		return tasks == null ? null : tasks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject task = tasks.get(position);

		LayoutInflater inflater = LayoutInflater.from(this.mContext);
		View view;
		// A recycled row is reused as it is; every field is set again below, so nothing from its
		// earlier task stays visible.
		if (convertView == null) {
			view = inflater.inflate(R.layout.listitem_transfer, null);
		} else {
			view = convertView;
		}

		TextView txtName = (TextView) view.findViewById(R.id.txt_task_name);
		TextView txtStatus = (TextView) view.findViewById(R.id.txt_status);
		ProgressBar pb = (ProgressBar) view.findViewById(R.id.progress);
		final ImageView imgThumb = (ImageView) view.findViewById(R.id.img_thumb);

		// The bar is reset to 0 of 100; this adapter never moves it.
		pb.setMax(100);
		pb.setProgress(0);
		txtName.setText(task.optString("name"));

		// A missing "isUpload" reads as false, so the row shows "downloading".
		if (task.optBoolean("isUpload")) {
			txtStatus.setText("uploading");
		} else {
			txtStatus.setText("downloading");
		}


		String mime = task.optString("mime");

		// The MIME checks run in order: image, video, audio; anything else gets the document icon.
		// The icon stays in place until a thumbnail arrives.
		if (MimeUtil.isImage(mime)) {
			imgThumb.setImageResource(R.drawable.image);
		}
		else if (MimeUtil.isVideo(mime)) {
			imgThumb.setImageResource(R.drawable.video);
		}
		else if (MimeUtil.isAudio(mime)) {
			imgThumb.setImageResource(R.drawable.audio);
		}
		else {
			imgThumb.setImageResource(R.drawable.doc);
		}


		// optString gives an empty string when the key is missing; such rows skip the fetch and
		// keep the type icon.
		final String thumbnailPath = task.optString("thumbnailPath");
		// The tag names the thumbnail this row now shows, so a fetch for the row's earlier task is
		// not shown on it.
		imgThumb.setTag(thumbnailPath);
		if(!thumbnailPath.isEmpty()) {
			// Progress and failure callbacks do nothing, so a failed fetch leaves the type icon in
			// place.
			ADATAImageCache.getInstance().fetch(thumbnailPath,  new ADATACacheCallback<String, Drawable>() {
				@Override
				public void onProgress(String url, long current, long total) {
				}

				@Override
				public void onCache(String url, Drawable drawable) {
					// The callback may arrive after the row has been recycled for another
					// position; then the tag names another thumbnail and the row is left alone.
					if (thumbnailPath.equals(imgThumb.getTag()))
						imgThumb.setImageDrawable(drawable);
				}

				@Override
				public void onFail(String url, String msg) {
				}
			}, true);
		}
		return view;
	}

}
