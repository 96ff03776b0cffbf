/*
 * Shows each task in the local task pool as a list row, tagged with the queue it sits in. loadList
 * copies the pool's queues into list while holding their locks. A pool listener, active from
 * onCreateView until onDestroyView, repeats that copy on the handler's thread after every pool
 * change. Rows for running tasks attach a progress listener to their task. Thumbnails come from
 * AsyncTaskArea's memory cache, cropped to a center square. Missing thumbnails are requested for
 * the visible rows when scrolling stops and arrive back through UpdateWorkerInfo. pause, cancel
 * and clear act on the pool directly.
 */
package com.alderix.otg.ui.transmission;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.alderix.otg.R;
import com.alderix.otg.aboveLollipop.SAFSDAbsoluteProvider;
import com.alderix.otg.downloader.AirEliteLocal;
import com.alderix.otg.ui.asyncdownloader.AsyncTaskArea;
import com.alderix.otg.ui.asyncdownloader.AsyncTaskListener;
import com.alderix.otg.ui.asyncdownloader.WorkerInfo;
import com.alderix.otg.utils.ext.client.downloader.ADATADownloadTask;
import com.alderix.otg.utils.ext.task.ADATATask;
import com.alderix.otg.utils.ext.task.ADATATaskListener;
import com.alderix.otg.utils.ext.task.ADATATaskPool;
import com.alderix.otg.utils.ext.task.ADATATaskPoolListener;
import com.alderix.otg.utils.ext.utils.MimeUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TransmissionFragment extends SherlockFragment implements AbsListView.OnScrollListener, AsyncTaskListener {

	private ListView taskListView;
	private final boolean isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	private static final String TAG = "TransmissionFragment";
	/**
	 * Created by the thread that constructs the fragment, which is the main thread in
	 * TransmissionActivity.onResume, so the runnables posted to it run there.
	 */
	private Handler handler = new Handler();
	private View view;
	/**
	 * Makes onScroll start thumbnail loading only once, the first time it reports visible rows.
	 */
	private boolean isFirstEnter = true;
	/**
	 * The last visible range reported by onScroll, used again when scrolling stops.
	 */
	private int mFirstVisibleItem, mVisibleItemCount;

	/**
	 * Each entry is {queue name, task}; the names are exec, stop, wait, cmp and error, in the
	 * order loadList adds them.
	 */
	private List<Object[]> list = new ArrayList<Object[]>();
	private final BaseAdapter taskAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object[] getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			LayoutInflater inflater = LayoutInflater.from(getActivity());

			if (view == null) {
				view = inflater.inflate(R.layout.listitem_transfer, null);
			}
			final View thisView = view;

			TextView txtName = (TextView) thisView.findViewById(R.id.txt_task_name);
			TextView status  = (TextView) thisView.findViewById(R.id.txt_status);
			final ImageView imgThumb = (ImageView) view.findViewById(R.id.img_thumb);
			final ProgressBar pb   = (ProgressBar)thisView.findViewById(R.id.progress);
			pb.setMax(100);
			// Every bind starts the bar at 0 of 100; for exec rows the task listener then sets the
			// real values.
			pb.setProgress(0);

			Object[] res = getItem(position);
			// The cast assumes each pool task is an ADATADownloadTask, and that its data is a
			// JSONObject.
			String queue = (String)res[0];
			final ADATADownloadTask task = (ADATADownloadTask)res[1];

			JSONObject item = (JSONObject) task.getData();

			Log.d(TAG, "GetViewListSize:" + list.size() + ",Item:" + item.toString());

			if (queue.equals("exec")){
				if (item.optBoolean("isUpload")) {
					status.setText("uploading");
				} else {
					status.setText("downloading");
				}

				pb.setVisibility(View.VISIBLE);

				// The tag records which binding owns this row, so a listener of an earlier binding,
				// of this task or another, removes itself at its next progress update.
				final Object binding = new Object();
				view.setTag(binding);

				// Registration happens on a new thread; onProgress then sets the bar from
				// whichever thread the task reports on.
				new Thread(new Runnable() {
					@Override
					public void run() {
						ADATATaskListener listener = new ADATATaskListener(){
							@Override
							public void onComplete(ADATATask task){
							}
							@Override
							public void onInterrupted(ADATATask task){
							}
							@Override
							public void onStart(ADATATask task){
							}
							@Override
							public void onProgress(ADATATask task, long completed, long length){
								Object tag = thisView.getTag();
								// the row may have been bound again since, for another task or this one
								if (tag == binding){
									// The bar's maximum becomes the task length, so 512 of 2048
									// bytes fills a quarter of it.
									pb.setMax((int)length);
									pb.setProgress((int)completed);
								}
								else{
									// A listener whose binding no longer owns the row unregisters
									// itself, so stale listeners go away one update later.
									task.removeListener(this);
								}
							}
						};
						task.addListener(listener);
					} }).start();

			}else if (queue.equals("wait")){
				// Queues other than exec show only a status word and hide the bar.
				status.setText("waiting");
				pb.setVisibility(View.GONE);
			}else if (queue.equals("cmp")){
				status.setText("completed");
				pb.setVisibility(View.GONE);
			}else if (queue.equals("stop")){
				status.setText("stopped");
				pb.setVisibility(View.GONE);
			}else if (queue.equals("error")){
				status.setText("error");
				pb.setVisibility(View.GONE);
			}

			txtName.setText(task.getName());

			String mime = task.getMime();
			String imageUrl = null;
			String url;
			try {
				// getString throws when "uri" is missing; the catch leaves imageUrl null, and the
				// fallback below then reads an empty string.
				url = item.getString("uri");
				SAFSDAbsoluteProvider extSD = new SAFSDAbsoluteProvider();
				// On Lollipop and later, a uri containing the common SAF root is turned back into
				// a non-SAF external SD path with des_comm_path, and that path is used for the
				// cache lookup.
				if(isLollipop  && null != extSD.getCommonSAF() && url.contains(extSD.getCommonSAF().toString())){
					String desComm = item.getString("des_comm_path");
					imageUrl = extSD.revertToNonSAFExtSD(url, desComm);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(imageUrl == null) {
				imageUrl = item.optString("uri");
			}
			// The type icon is only the fallback; setImageView shows a cached bitmap when there is
			// one.
			if (MimeUtil.isImage(mime)) {
				setImageView(imageUrl, imgThumb, R.drawable.image);
			}
			else if (MimeUtil.isVideo(mime)) {
				setImageView(imageUrl, imgThumb, R.drawable.video);
			}
			else if (MimeUtil.isAudio(mime)) {
				setImageView(imageUrl, imgThumb, R.drawable.audio);
			}
			else {
				setImageView(imageUrl, imgThumb, R.drawable.doc);
			}

			return view;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The pool listener is registered on every view creation and removed in onDestroyView.
		AirEliteLocal.getInstance().getTaskPool().addListener(listener);

		// The list is filled before the view exists; the adapter is attached later, in onResume.
		loadList();

		view = inflater.inflate(R.layout.fragment_transmission, container, false);
		taskListView = (ListView) view.findViewById(R.id.task_list);

		Log.d(TAG, "onCreateView");
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		AirEliteLocal.getInstance().getTaskPool().removeListener(listener);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Each resume attaches the adapter again and passes the list view and this fragment, which
		// implements AsyncTaskListener, to AsyncTaskArea.
		taskListView.setAdapter(taskAdapter);
		AsyncTaskArea.getInstance().setBaseView(taskListView, this);
		taskListView.setOnScrollListener(this);
		Log.d(TAG, "onCreateView");
	}

	
	private void loadList(){
		// Clearing first lets repeated pool-change reloads rebuild the list without duplicate
		// rows.
		list.clear();
		try{
			// The exec, cmp, stop and error queues are locked in this order; waitQueue is locked
			// while it is read.
			synchronized (AirEliteLocal.getInstance().getTaskPool().execQueue) {
				synchronized (AirEliteLocal.getInstance().getTaskPool().cmpQueue) {
					synchronized (AirEliteLocal.getInstance().getTaskPool().stopQueue) {
						synchronized (AirEliteLocal.getInstance().getTaskPool().errorQueue) {

							// Running tasks are the keys of execQueue; the other queues are read
							// by index.
							Iterator<ADATATask> iter = AirEliteLocal.getInstance().getTaskPool().execQueue.keySet().iterator();

							while (iter.hasNext()) {
								list.add(new Object[]{"exec", iter.next()});
							}

							for (int i=0; i<AirEliteLocal.getInstance().getTaskPool().stopQueue.size(); i++) {
								list.add(new Object[]{"stop", AirEliteLocal.getInstance().getTaskPool().stopQueue.get(i)});
							}

							synchronized (AirEliteLocal.getInstance().getTaskPool().waitQueue) {
								for (int i=0; i<AirEliteLocal.getInstance().getTaskPool().waitQueue.size(); i++) {
									list.add(new Object[]{"wait", AirEliteLocal.getInstance().getTaskPool().waitQueue.get(i)});
								}
							}

							for (int i=0; i<AirEliteLocal.getInstance().getTaskPool().cmpQueue.size(); i++) {
								list.add(new Object[]{"cmp" , AirEliteLocal.getInstance().getTaskPool().cmpQueue.get(i)});
							}

							for (int i=0; i<AirEliteLocal.getInstance().getTaskPool().errorQueue.size(); i++) {
								list.add(new Object[]{"error", AirEliteLocal.getInstance().getTaskPool().errorQueue.get(i)});
							}
						}
					}
				}
			}
			// Runs after all locks are released; if any step above throws, the catch swallows the
			// exception and the adapter is not notified.
			taskAdapter.notifyDataSetChanged();
		}catch(Exception err){

		}
	}
	
	/**
	 * Falls back to the type icon when there is no cached bitmap for the URL or when cropping
	 * yields null.
	 */
	private void setImageView(String imageUrl, ImageView imageView, int drawable) {
		Bitmap bitmap = AsyncTaskArea.getInstance().getBitmapFromMemoryCache(imageUrl);
		Bitmap resizeBitmap = centerSquareScaleBitmap(bitmap);
		if (resizeBitmap != null) {
			imageView.setImageBitmap(resizeBitmap);
		} else {
			imageView.setImageResource(drawable);
		}
	}

	/**
	 * onTaskPoolChanged may be called from any thread; posting at the front of the handler's queue
	 * rebuilds the list on that thread ahead of other pending messages.
	 */
	private ADATATaskPoolListener<ADATATask> listener = new ADATATaskPoolListener<ADATATask>(){
		@Override
		public void onTaskPoolChanged(){
			handler.postAtFrontOfQueue(new Runnable(){
				@Override
				public void run(){
					loadList();
				}
			});
		}
		@Override
		public void onTaskCompleted(ADATATask task){
		}
	};

	/**
	 * Works on a mutable copy, and crops only when one side is at most 0.7 of the other. For
	 * example, 1000x600 gives 600*600 taken from x=200, y=0, and 600x1000 gives the crop from x=0,
	 * y=200. A near-square bitmap such as 800x700 has edge 0 and is returned uncropped. A failed
	 * crop returns null, which makes callers use the icon.
	 */
	public Bitmap centerSquareScaleBitmap(Bitmap bitmap) {
		if (bitmap == null) return null;
		Bitmap result = bitmap.copy(bitmap.getConfig(), true);
		int widthOrg = result.getWidth();
		int heightOrg = result.getHeight();
		int edgeLength = 0;

		if (widthOrg * 0.7 >= heightOrg) {
			edgeLength = heightOrg;
		} else if (heightOrg * 0.7 >= widthOrg) {
			edgeLength = widthOrg;
		}

		if (edgeLength > 0 && widthOrg >= edgeLength && heightOrg >= edgeLength) {

			int xTopLeft = (widthOrg - edgeLength) / 2;
			int yTopLeft = (heightOrg - edgeLength) / 2;

			try {
				result = Bitmap.createBitmap(result, xTopLeft, yTopLeft, edgeLength, edgeLength);
			} catch (Exception e) {
				result = null;
			}
		}
		return result;
	}
	
	/**
	 * Works as a toggle: a paused pool resumes, and any other pool is stopped.
	 */
	public void pause(){
		ADATATaskPool<ADATATask> pool = AirEliteLocal.getInstance().getTaskPool();
		if (pool.isPaused()){
			pool.resume();
		}
		else{
			pool.stop();
		}
	}
	
	/**
	 * Passes true for all five arguments of the pool's clear.
	 */
	public void cancel(){
		ADATATaskPool<ADATATask> pool = AirEliteLocal.getInstance().getTaskPool();
		pool.clear(true, true, true, true, true);
	}
	
	public void clear(){
		ADATATaskPool<ADATATask> pool = AirEliteLocal.getInstance().getTaskPool();
		pool.clearCompleted();
	}

	/**
	 * Uses the raw "uri" as the cache key for each visible position. Cache misses start a worker
	 * on LIMITED_TASK_EXECUTOR with the item's JSON text and add it to AsyncTaskArea's worker
	 * list. A position past the end of list throws; the exception is caught and printed.
	 */
	private void loadBitmaps(int firstVisibleItem, int visibleItemCount) {
		try {
			for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) {

				Object[] res = list.get(i);
				ADATADownloadTask DLtask = (ADATADownloadTask)res[1];
				JSONObject item = (JSONObject) DLtask.getData();
				String imageUrl = item.optString("uri");

				Bitmap bitmap = AsyncTaskArea.getInstance().getBitmapFromMemoryCache(imageUrl);
				Bitmap resizeBitmap = centerSquareScaleBitmap(bitmap);
				if (resizeBitmap == null) {

					AsyncTaskArea.BitmapWorkerTask task = AsyncTaskArea.getInstance().createNewWorkerTask();
					task.executeOnExecutor(AsyncTaskArea.LIMITED_TASK_EXECUTOR, new String[] {item.toString()});
					AsyncTaskArea.getInstance().getAsyncWorkerTask().add(task);
				
				} else {
					// Cached bitmaps are placed only in a view whose tag equals the URL.
					ImageView imageView = (ImageView) taskListView.findViewWithTag(imageUrl);
					if (imageView != null) {
						if (resizeBitmap != null) {
							imageView.setImageBitmap(resizeBitmap);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		mFirstVisibleItem = firstVisibleItem;
		mVisibleItemCount = visibleItemCount;
		if (isFirstEnter && visibleItemCount > 0) {
			loadBitmaps(mFirstVisibleItem, mVisibleItemCount);
			isFirstEnter = false;
		}
	}

	/**
	 * Loading happens only once scrolling stops; any other scroll state cancels the pending
	 * workers in AsyncTaskArea.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE) {
			loadBitmaps(mFirstVisibleItem, mVisibleItemCount);
		} else {
			AsyncTaskArea.getInstance().cancelAllTasks();
		}
	}

	/**
	 * Places the finished bitmap in the view tagged with its URL, if there is one. It then rebinds
	 * all rows, so setImageView checks the memory cache again.
	 */
	@Override
	public void UpdateWorkerInfo(WorkerInfo worker) {
		String imageUrl = worker.getSource().optString("uri");
		ImageView imageView = (ImageView) taskListView.findViewWithTag(imageUrl);
		Bitmap bitmap = worker.getBitmap();
		Bitmap resizeBitmap = centerSquareScaleBitmap(bitmap);
		if (imageView != null && resizeBitmap != null) {
			imageView.setImageBitmap(resizeBitmap);
		}
		taskAdapter.notifyDataSetChanged();
	}
}
