/*
 * Shows a storage's media entries (local SD, external USB storage or a remote CGI/WebDAV device,
 * as chosen by the fragment arguments) in a grid, and lets the user open, select, delete, sort,
 * upload and download them. onCreate reads the arguments and builds the action-bar spinner;
 * onCreateView either connects a provider from ProviderFactory, whose listener fills a GridAdapter
 * or AlbumGridAdapter in onList, or reuses the statically stored adapter. Taps either open an
 * entry or toggle it in selectList, and the spinner, menu state and transfers all read that list.
 * Deletes go through a second, temporary provider; uploads and downloads go through
 * ChooseFolderActivity and are queued on AirEliteLocal in onActivityResult.
 */
package com.alderix.otg.ui.filegrid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.alderix.custom.Layout.LineGridView;
import com.alderix.otg.ADATAProvider.ADATAExternalProvider;
import com.alderix.otg.ADATAProvider.ADATASDProvider;
import com.alderix.otg.AirElite;
import com.alderix.otg.ProviderFactory;
import com.alderix.otg.R;
import com.alderix.otg.Webdav;
import com.alderix.otg.aboveLollipop.SAFSDAbsoluteProvider;
import com.alderix.otg.cgi.AirEliteCGI;
import com.alderix.otg.dialog.DialogFactory;
import com.alderix.otg.dialog.OnDeleteFuncClickListener;
import com.alderix.otg.dialog.OnSortFuncClickListener;
import com.alderix.otg.downloader.AirEliteLocal;
import com.alderix.otg.mainPicker.MainDevicePicker;
import com.alderix.otg.storage.StorageState;
import com.alderix.otg.storage.StorageStore;
import com.alderix.otg.storage.StorageType;
import com.alderix.otg.ui.choosefolder.ChooseFolderActivity;
import com.alderix.otg.ui.menudrawer.MenuDrawerInstance;
import com.alderix.otg.ui.player.photo.ADATAPhotoViewerActivity;
import com.alderix.otg.ui.player.video.ADATAVideoPlayerActivity;
import com.alderix.otg.ui.songlist.SongListActivity;
import com.alderix.otg.utils.OpenFileUtility;
import com.alderix.otg.utils.ext.client.downloader.ADATAHttpDownloader;
import com.alderix.otg.utils.ext.client.provider.ADATAProvider;
import com.alderix.otg.utils.ext.client.provider.ADATAProviderInterface;
import com.alderix.otg.utils.ext.client.provider.ADATAProviderListener;
import com.alderix.otg.utils.ext.client.provider.ADATAProviderType;
import com.alderix.otg.utils.ext.client.provider.ADATAWebDavProvider;
import com.alderix.otg.utils.ext.utils.LogUtil;
import com.alderix.otg.utils.ext.utils.MimeUtil;
import com.alderix.otg.utils.ext.utils.UrlUtil;
import com.alderix.otg.utils.jsonutils.JSONList;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Framework lifecycle order matters here: onCreate must run before onCreateView because the
 * spinner adapter, the factory's external tag and the argument fields are all set up there and are
 * used once the provider starts calling back.
 */
public class ResourceGridFragement extends SherlockFragment {
	private final static String TAG = "ResourceGridFragement";

	/**
	 * Fixed per instance; only the upload path reads it, to decide whether source and destination
	 * paths are remapped through the SAF SD provider.
	 */
	private final boolean isLollipop = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);

	/**
	 * Static, so it is shared by every instance of this fragment; openImage writes it and
	 * onCreateView reads it to skip reconnecting after returning to the grid.
	 */
	private static GridAdapter mStoreGridAdapter = null;
	// The storage the stored adapter lists: provider type, provider and storage tag.
	private static String mStoreStorage = null;

	LineGridView gridView;
	private Context mContext;
	/**
	 * Holds an AlbumGridAdapter when the MediaType argument is "Album" and a GridAdapter
	 * otherwise; code throughout casts it by that same test, so both must be chosen by the same
	 * rule.
	 */
	private BaseAdapter adapter = null;

	ProgressBar progressBar;
	/**
	 * False until the first listing arrives and again while a directory change relists; sort,
	 * select, delete, upload, download and cancel do nothing while it is false.
	 */
	boolean isListShown = false;
	/**
	 * In selection mode a tap toggles an entry instead of opening it, and onCreateOptionsMenu
	 * inflates the selection menus instead of the normal one.
	 */
	boolean isSelectable = false;

	/**
	 * Holds the very JSONObjects the adapter shows, so the "isSelect" flag written on them is what
	 * the grid draws; org.json's JSONObject keeps Object's equals, so contains and remove here
	 * match by identity.
	 */
	public List<JSONObject> selectList = new ArrayList<JSONObject>();

	ListAdapter spinnerAdapter;
	/**
	 * Filled with exactly the unselect and select-all labels by ListAdapter's constructor, which
	 * initSpinner creates at most once per instance.
	 */
	List<String> spinnerDownList;

	/**
	 * Shared by showProgress, hideProgress and ReadTempDocTask; null means no dialog is showing,
	 * which is how each of them avoids stacking a second one.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * The provider that lists the grid; deletes use the separate deleteProvider so this one keeps
	 * its listener.
	 */
	public ADATAProviderInterface mProvider;

	/**
	 * Compared against "IsSdProvider", "IsExternalProvider" and "IsRemoteProvider" to pick the
	 * data source for album queries and song filtering.
	 */
	private String mLocalType;
	/**
	 * The external storage tag; it is also written into selected entries as "IsExternal" and forms
	 * part of the stored-adapter key.
	 */
	private String mExtTAG;

	private SAFSDAbsoluteProvider extSD;
	private String mMediaType;

	/**
	 * Defaults to CURSOR when the arguments carry no "ProviderType".
	 */
	private int providerType;

	View actionbarLayout;

	Spinner spinner;
	/**
	 * The photo viewer's last index, used to reposition the grid once the relist after viewing
	 * finishes.
	 */
	int scrollIndex;
	/**
	 * Kept so item clicks and selectAll can enable or disable delete, upload and download long
	 * after onCreateOptionsMenu returned.
	 */
	Menu mMenu;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The activity as of onCreate; the sort callbacks check it for null before touching
		// resources.
		mContext = getActivity();

		Bundle mBundle = getArguments();

		providerType = mBundle.getInt("ProviderType", ADATAProviderType.CURSOR);

		// Local / SD
		mLocalType = mBundle.getString("IsLocalProvider", "IsSdProvider");

		// External
		mExtTAG = mBundle.getString("IsExternal", "storage tag is none");

		// Mediatype
		mMediaType = mBundle.getString("MediaType");


		// Done in onCreate so the factory has this storage tag before onCreateView asks it for a
		// provider.
		ProviderFactory.getInstance().initExternalProvider(mExtTAG);

		// The delete path later reads this back through getLocalMainDevice to choose between the
		// external and SD delete providers.
		MainDevicePicker.getInstance().setLocalMainDevice(mLocalType);

		// initSpinner also creates spinnerAdapter, which nearly every selection path notifies; the
		// custom view is only made visible in selection mode by onCreateOptionsMenu.
		getSherlockActivity().getSupportActionBar().setCustomView(initSpinner());


		if (extSD == null)
			extSD = new SAFSDAbsoluteProvider();

		Log.d(TAG, "onCreate");

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
	}

	/**
	 * Replaces mProvider with the factory's provider for this type and local kind, then wires its
	 * callbacks and connects.
	 */
	private void createProvider(int type) {
		Log.d(TAG, "createProvider");
		mProvider = ProviderFactory.getInstance()
				.getProvider(type, mLocalType);

		initProvider();

	}

	/**
	 * Attaches the grid's listener and connects; every callback below runs only after connect, and
	 * the scroll listener calls this again to force a reconnect and fresh listing.
	 */
	private void initProvider() {
		Log.d(TAG, "~~~~~~~initProvider~~~~~~~");
		mProvider.setListener(new ADATAProviderListener() {

			@Override
			@SuppressLint("NewApi")
			public void onConnected() {

				// With no MediaType the current directory is listed at once; otherwise the
				// provider changes into that media directory and onChangeDirectory does the
				// listing.
				String path = getArguments().getString("MediaType");

				if (path == null) {

					mProvider.list(false);

				} else {

					mProvider.changeDirectory(path);

					// Music Title

					if (path.equals("Album"))
						getActivity().getActionBar().setTitle("Music");
					else
						getActivity().getActionBar().setTitle(path);

				}

			}

			@Override
			public void onDisconnected() {

			}

			@Override
			public void onChangeDirectory(String path) {
				// Marks the grid as not ready while the new directory's listing is pending.
				isListShown = false;
				mProvider.list(false);
			}

			// Builds the adapter from the first listing, appends later listings to it, and, when
			// returning from the photo viewer, re-binds the existing adapter at the viewed
			// position instead of appending.
			@SuppressLint("NewApi")
			@Override
			public void onList(JSONObject status, boolean error) {

				try {

					JSONArray list = status.getJSONArray("list");

					Bundle bundle = getArguments();
					int type = bundle.getInt("ProviderType", ADATAProviderType.CURSOR);

					progressBar.setVisibility(View.GONE);
					gridView.setVisibility(View.VISIBLE);

					String mediaType = bundle.getString("MediaType");
					
					// Album listings always get a fresh AlbumGridAdapter, so they replace the grid
					// rather than extend it.
					if ("Album".equals(mediaType)) {

						adapter = new AlbumGridAdapter(getActivity(),
								new JSONList(list),
								type == ADATAProviderType.CURSOR);
						gridView.setAdapter(adapter);

					} else {

						// After the photo viewer the adapter already holds these entries, so the
						// listing is not added and the refresh block below only restores the
						// position.
						if (!isScrool) {

							// Only the first listing builds the GridAdapter; every later one, such
							// as the reconnect from the scroll listener, goes to addList.
							if (adapter == null) {

								adapter = new GridAdapter(getActivity(),
										new JSONList(list),
										type == ADATAProviderType.CURSOR,
										mediaType, gridView);
								gridView.setAdapter(adapter);

							} else

								((GridAdapter) adapter).addList(list,
										type == ADATAProviderType.CURSOR);
						}
					}


					// Set on every listing because a new adapter may have been put on the grid
					// above.
					gridView.setOnItemClickListener(mOnItemClickListener);

					adapter.notifyDataSetChanged();

				} catch (JSONException e) {
					// A status without a "list" array lands here; the grid stays as it was, yet
					// the refresh block and isListShown below still run.
					e.printStackTrace();
				}

				// Refresh
				if (isScrool) {

					String mediaType = getArguments().getString("MediaType");
					// Setting the adapter again before setSelection makes the grid lay out from
					// scratch at the viewed position; clearing isScrool right after lets later
					// listings append again.
					gridView.setAdapter(adapter);
					gridView.setSelection(scrollIndex);
					isScrool = false;

					if (!"Album".equals(mediaType)) {
						((GridAdapter) adapter).refreshDisplay(scrollIndex);
						((GridAdapter) adapter).notifyDataSetChanged();
					}

				}

				// Set even after a parse failure, so the menu actions become available once any
				// listing has returned.
				isListShown = true;

			}

			@Override
			public void onError(String msg) {
				Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onMoved() {

			}

			@SuppressLint("NewApi")
			@Override
			public void onDeleted() {

				// Reached only if the main provider itself reports a delete; leaves selection mode
				// and asks for a forced relist.
				isSelectable = false;
				selectList.clear();

				spinnerAdapter.notifyDataSetChanged();
				getActivity().getWindow().invalidatePanelMenu(
						Window.FEATURE_OPTIONS_PANEL);
				canSelectable(isSelectable);

				mProvider.list(true);

			}

			@Override
			public void onDirectoryCreated() {

			}

			@Override
			public void onSorted(JSONObject status, boolean error) {

			}

			@Override
			public void onSearchResult(JSONObject status, boolean error) {

			}
		});

		mProvider.connect();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected would never be
		// called.
		setHasOptionsMenu(true);

		View rootView = inflater.inflate(R.layout.fragment_grid, container,
				false);

		gridView = (LineGridView) rootView.findViewById(R.id.gridView);

		// The scroll-to-end refresh is attached for every main device except the external
		// provider.
		if (MainDevicePicker.getInstance().getMainDevice() != "IsExternalProvider")
			gridView.setOnScrollListener(mOnScrollListener);
		
		// The grid stays hidden behind the progress bar until onList, or the stored-adapter branch
		// below, makes it visible.
		gridView.setVisibility(View.GONE);

		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

		String mediaType = getArguments().getString("MediaType");

		// With no stored adapter, or one for another media type or storage, a provider is created
		// and the list loads from scratch. Otherwise the stored adapter is shown at once.
		if (mStoreGridAdapter == null) {

			createProvider(providerType);

		} else {

			// The key is the provider type, local kind and external tag joined with no separator,
			// the same string openImage stores; any difference forces a new provider and a fresh
			// listing.
			if (mStoreGridAdapter.getMediaType() != mediaType
					|| !(providerType + mLocalType + mExtTAG).equals(mStoreStorage))

				createProvider(providerType);

			else {

				// The provider is fetched but neither given a listener nor connected here, because
				// the stored adapter already holds the entries to show.
				mProvider = ProviderFactory.getInstance().getProvider(
						providerType, mLocalType);
				adapter = mStoreGridAdapter;

				progressBar.setVisibility(View.GONE);
				gridView.setVisibility(View.VISIBLE);

				gridView.setAdapter(adapter);
				gridView.setOnItemClickListener(mOnItemClickListener);
			}
		}

		return rootView;
	}

	public void canSelectable(boolean isSelect) {
		isSelectable = isSelect;
	}

	/**
	 * Reconnects and relists when scrolling stops with the last item visible, so more entries can
	 * be appended to the grid.
	 */
	private final AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

		boolean isLastRow = false;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Both start at 0 on every call, so the check below passes whenever the last visible
			// position is not 0 and the last child's screen y is not 0.
			int lastVisiblePosition = 0;
			int lastVisiblePositionY = 0;
			Log.d(TAG, "onScrollStateChanged");
			// AbsListView.OnScrollListener.SCROLL_STATE_IDLE 表示滑动停止或静止
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

				// True only when the final adapter item is on screen; the last child view is then
				// that item.
				if (view.getLastVisiblePosition() == view.getCount() - 1) {

					View vi = view.getChildAt(view.getChildCount() - 1);
					int[] location = new int[2];
					vi.getLocationOnScreen(location);
					int y = location[1];

					if (view.getLastVisiblePosition() != lastVisiblePosition
							&& lastVisiblePositionY != y) {

						Toast.makeText(view.getContext(), "Refresh", 100)
								.show();
						lastVisiblePosition = view.getLastVisiblePosition();
						// The CGI prefix is advanced before reconnecting; onConnected then lists
						// again and onList hands the result to addList.
						AirEliteCGI.increaseStorageIndexPrefix();
						initProvider();
						Log.d(TAG,
								"~~~~~onScrollStateChanged~~~~~");

					} else if (view.getLastVisiblePosition() == lastVisiblePosition) {

					}
				}

			}

		}

	};

	private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Log.d(TAG, "OnItemClickListener");

			// In selection mode the tap flips the entry's "isSelect" flag and keeps selectList in
			// step with it, then refreshes the grid, the count spinner and the menu.
			if (isSelectable) {

				// The adapter's own object, so the flag written below is what the grid draws after
				// notifyDataSetChanged.
				JSONObject item = (JSONObject) adapter.getItem(position);
				boolean select = item.optBoolean("isSelect");

				if (select) {

					// Both checks guard against the flag and the list disagreeing, so an entry is
					// never added twice or removed when absent.
					if (selectList.contains(item)) {
						selectList.remove(item);
						try {
							item.put("isSelect", false);
							item.put("IsExternal", mExtTAG);

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

				} else {

					if (!selectList.contains(item)) {
						selectList.add(item);
						try {
							item.put("isSelect", true);
							item.put("IsExternal", mExtTAG);

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

				}

				adapter.notifyDataSetChanged();
				spinnerAdapter.notifyDataSetChanged();

				// Read from the hosting activity's "ProviderBundle" extra rather than the
				// arguments; a CGI type enables delete and download, any other enables delete and
				// upload, on the menu saved in mMenu.
				Bundle bundle = getActivity().getIntent().getBundleExtra(
						"ProviderBundle");

				int type = bundle.getInt("ProviderType", ADATAProviderType.CURSOR);

				if (type == ADATAProviderType.CGI)
					setRemoteMenu(mMenu);
				else
					setLocalMenu(mMenu);

			} else {

				
				Bundle bundle = getArguments();
				int type = bundle.getInt("ProviderType", ADATAProviderType.CURSOR);
				
				String mediaType = bundle.getString("MediaType");
				
                if("Album".equals(mediaType)) {
                	
					// For a CURSOR provider the album entry is rebuilt from the media query so it
					// carries a "songs" array; other providers' album entries are used as they
					// come.
					JSONObject jsonObj = (JSONObject) adapter.getItem(position);

					

					if (type == ADATAProviderType.CURSOR) {

						String _name = jsonObj.optString("name");
						String _artist = jsonObj.optString("album_artist");
						String _thumb = jsonObj.optString("thumbnailPath");

						jsonObj = queryAlbumContent(_name, _artist, _thumb);
						
						Log.d(TAG, "Is not SelectableList:"+jsonObj);
					}

					// Keeps only songs stored on the current storage; the song list screen gets
					// this result as a JSON string under "album".
					jsonObj = analyzeAlbumDataFrom(jsonObj);
			
					Bundle mBundle = new Bundle();
					
			    	mBundle.putString("album", jsonObj.toString());
			    	mBundle.putInt("ProviderType", type);

				    Intent mIntent = new Intent(getActivity(), SongListActivity.class);
				    mIntent.putExtra("SongListBundle", mBundle);

					startActivity(mIntent);
                	
                }else {
                	 

                	JSONObject entry = (JSONObject) adapter.getItem(position);
					String name = entry.optString("name");

					Log.d(TAG, "------"
							+ "JSONObject = " + name + "------");

					boolean isDirectory = entry.optBoolean("isDirectory", true);
					String mime = entry.optString("mime");

					// Images open in the photo viewer; videos open only when mp4; everything else
					// is opened by file path, or for CGI sources first copied into the cache.
					if (MimeUtil.isImage(mime)) {

						// Image

						openImage(entry);

					} else if (MimeUtil.isVideo(mime)) {

						// Video
						Log.d(TAG, "~~~Video_mime:" + mime.toString() + "~~~");
						Log.d(TAG,
								"~~~Video_entry:" + entry.toString() + "~~~");

						// Only "video/mp4" counts; any other video mime gets the unsupported-video
						// toast instead of opening.
						if (ADATA_mineUtil.isAndroidVideo(mime)) {

							OpenFileUtility.openVideo(mContext, entry);

						} else {

							Toast.makeText(
									mContext,
									getResources().getString(
											R.string.no_support_video),
									Toast.LENGTH_SHORT).show();
						}

					} else {

						// Remote files have no local path, so ReadTempDocTask downloads them to
						// the external cache and opens the copy afterwards.
						if (type == ADATAProviderType.CGI) {

							new ReadTempDocTask().execute(entry);

						} else {

							// Local entries carry a file path in "uri", handed to OpenFile as a
							// path.
							String uri = entry.optString("uri");
							new OpenFile(uri, mime).run();

						}

					}

                	
                }
			
			}
		}
	};

	
	/**
	 * isAndroidVideo returns true only for "video/mp4", compared without case; null gives false
	 * and any other type is logged and gives false.
	 */
	private static class ADATA_mineUtil extends MimeUtil {
		// Android Video
		public static boolean isAndroidVideo(String mimeType) {

			boolean ret = false;

			if (null != mimeType) {
				if (mimeType.equalsIgnoreCase("video/mp4")) {
					ret = true;
				} else {
					LogUtil.d("Non-Android " + mimeType);
				}
			}

			return ret;
		}


	}
	
	
	/**
	 * Builds the viewer's photo list from every non-folder image in the adapter, records which one
	 * was tapped, stores the adapter for the return trip and starts the viewer for result 1000.
	 */
	private void openImage(JSONObject entry) {

		Log.d(TAG, "Enter Open Image");
		HashMap<String, JSONObject> mediaList = ((GridAdapter) adapter)
				.findMediaList();

		JSONObject jsonObj = new JSONObject();
		JSONArray photos = new JSONArray();
		int index = -1;

		// reset Index
		ImageSourceInstance.getInstance().clear();

		// The keys come from a HashMap, so the photo order follows its iteration order, not the
		// order shown in the grid.
		List<String> keyList = new ArrayList<String>(mediaList.keySet());

		String select = entry.optString("uri");

		for (int i = 0; i < keyList.size(); i++) {

			JSONObject item = mediaList.get(keyList.get(i));
			// Entries without "isDirectory" count as files here, while the click handler's lookup
			// defaults the same flag to true.
			boolean isDirectory = item.optBoolean("isDirectory", false);

			if (!isDirectory) {
				String mime = item.optString("mime");
				if (MimeUtil.isImage(mime)) {

					photos.put(item);

					ImageSourceInstance.getInstance().addImageToList(item);

					String name = item.optString("uri");

					if (name.equals(select)) {
						// The position within photos, which leaves out folders and non-images. It
						// stays -1 when no image uri matches the tapped one.
						index = photos.length() - 1;
						// ImageSourceInstance is given the same list and index as the intent
						// extra, since it was cleared and refilled in this loop.
						ImageSourceInstance.getInstance().setIndex(index);
					}
				}

			}

		}

		try {
			jsonObj.put("list", photos);
			jsonObj.put("index", index);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The adapter is kept in a static field so it outlives this fragment. When the fragment's
		// view is created again for the same media type on the same storage, the grid is restored
		// from it without reconnecting or relisting.
		mStoreGridAdapter = ((GridAdapter) adapter);
		mStoreStorage = providerType + mLocalType + mExtTAG;

		Intent intent = new Intent(getActivity(), ADATAPhotoViewerActivity.class);
		intent.putExtra(ADATAPhotoViewerActivity.KEY_PHOTO_LIST, jsonObj.toString());
		intent.putExtra("ProviderType", providerType);
		// Request 1000 is answered in onActivityResult, which reads the viewer's "index" back into
		// scrollIndex.
		startActivityForResult(intent, 1000);

	}
	
	
	/**
	 * Only creates and shows a dialog when none is showing; if one already is, the new message is
	 * ignored. The dialog cannot be cancelled, so it stays until hideProgress.
	 */
	private void showProgress(String msg) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setMessage(msg);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}
	}

	/**
	 * Dismissing and nulling lets the next showProgress, or ReadTempDocTask, create a fresh
	 * dialog.
	 */
	private void hideProgress() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	
	/**
	 * Chooses the cursor source from mLocalType: external storage uses StorageStore's media
	 * database, the SD card uses the system content resolver, and any other kind returns null.
	 */
	private Cursor mediaSourceCovert(Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {

		Cursor cursor = null;

		if (mLocalType
				.equals("IsExternalProvider")) {

			// A null selection asks the media database for all its data, ignoring the other query
			// arguments.
			if (selection == null)
				cursor = StorageStore.getInstance().getMediaDB()
						.getAllData();
			else
				cursor = StorageStore.getInstance().getMediaDB()
						.getAllData(uri, projection, selection, selectionArgs,
								sortOrder);

		} else if (mLocalType.equals("IsSdProvider")) {

			ContentResolver contentResolver = AirElite.getInstance()
					.getContentResolver();
			cursor = contentResolver.query(uri, projection, selection,
					selectionArgs, sortOrder);

		}

		return cursor;
	}
	
	
	/**
	 * Returns an object with a "songs" array of title, mime, uri and thumbnailPath for every audio
	 * row whose album equals the given name; with a null cursor it returns an empty object that
	 * has no "songs" key.
	 */
	private JSONObject queryAlbumContent(String album, String artist,
			String thumbnailPath) {

		String[] projection = new String[] { MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.MIME_TYPE, MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.ARTIST };
		// Only the album name is bound; the artist argument does not narrow the query.
		String selection = MediaStore.Audio.Media.ALBUM + "=?";
		String[] selectionArgs = new String[] { album };
		Cursor cursor = mediaSourceCovert(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
				selection, selectionArgs, null);

		JSONArray songs = new JSONArray();
		JSONObject item = new JSONObject();

		if (cursor != null) {

			try {

				// An empty result still produces a "songs" key, holding an empty array.
				if (cursor.getCount() > 0) {

					cursor.moveToFirst();

					do {
						// name
						String name = cursor.getString(cursor
								.getColumnIndex(projection[0]));
						JSONObject songItem = new JSONObject();
						songItem.put("title", name);

						// Artist
						int colAR = cursor.getColumnIndex(projection[3]);
						String _artist = cursor.getString(colAR);

						// Mimetype
						int colMT = cursor.getColumnIndexOrThrow(projection[1]);
						String _mime = cursor.getString(colMT);
						songItem.put("mime", _mime);

						// Path
						int colPA = cursor.getColumnIndexOrThrow(projection[2]);
						String _uri = cursor.getString(colPA);
						songItem.put("uri", _uri);

						// Thumbnail
						songItem.put("thumbnailPath", thumbnailPath);

						songs.put(songItem);

					} while (cursor.moveToNext());
				}

				item.put("songs", songs);
				cursor.close();
				
			} catch (JSONException e) {
				if (cursor != null)
					cursor.close();
			}

		}

		if (cursor != null)
			cursor.close();

		return item;
	}
	
	

	/**
	 * Keeps only songs whose uri contains the current storage root, and returns a new object
	 * holding just that "songs" array; remote providers and empty song lists get the input back
	 * unchanged.
	 */
	private JSONObject analyzeAlbumDataFrom(JSONObject jsonObj) {

		JSONObject item = new JSONObject();
		JSONArray jarr = jsonObj.optJSONArray("songs");
		JSONArray song = new JSONArray();

		Log.d(TAG, "analyzeAlbumDataFrom:" + jsonObj.toString());

		// remote lists are returned unfiltered
		if (!mLocalType
				.equals("IsRemoteProvider")) {

			if (jarr.length() > 0) {

				for (int i = 0; jarr.length() > i; i++) {

					String data = jarr.optJSONObject(i).optString("uri");

					if (mLocalType
							.equals("IsExternalProvider")) {

						String path = ProviderFactory.getInstance()
								.getExternalPath();
						// The root's leading slash is dropped and a match must start past index 0.
						// With root "/storage/emulated/0", a uri "/storage/emulated/0/Music/a.mp3"
						// matches at index 1 and is kept.
						int index = data.lastIndexOf(path.substring(1,
								path.length()));
						if (index > 0) {
							song.put(jarr.optJSONObject(i));

						}

					} else {

						String path = Environment
								.getExternalStorageDirectory().getAbsolutePath();
						int index = data.lastIndexOf(path.substring(1,
								path.length()));
						if (index > 0) {
							song.put(jarr.optJSONObject(i));

						}

					}

				}

				try {
					item.put("songs", song);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return item;

			} else
				return jsonObj;

		} else
			return jsonObj;

	}

	
	/**
	 * Sets "isSelect" on every entry in the adapter's media list to the given value and rebuilds
	 * selectList to match, then redraws the grid, the count spinner and the menu.
	 */
	@SuppressLint("NewApi")
	public void selectAll(boolean cb_selectAll) {

		HashMap<String, JSONObject> mediaList = null;

		// Like the click handler, this reads the hosting activity's "ProviderBundle", here for
		// both the provider type and the media type.
		Bundle bundle = getActivity().getIntent()
				.getBundleExtra("ProviderBundle");
		int type = bundle.getInt("ProviderType", ADATAProviderType.CURSOR);

		try {
			String mediaType = bundle.getString("MediaType");

			if ("Album".equals(mediaType))
				mediaList = ((AlbumGridAdapter) adapter).findMediaList();
			else
				mediaList = ((GridAdapter) adapter).findMediaList();

			// Cleared before the loop so selecting all twice does not list an entry twice.
			selectList.clear();
			spinnerAdapter.notifyDataSetChanged();

			for (String key : mediaList.keySet()) {
				JSONObject item = mediaList.get(key);
				item.put("isSelect", cb_selectAll);
				item.put("IsExternal", mExtTAG);

				if (cb_selectAll)
					selectList.add(item);

			}

			spinnerAdapter.notifyDataSetChanged();

			// Re-setting the adapter makes the grid rebind every cell with its new flag.
			gridView.setAdapter(adapter);
			adapter.notifyDataSetChanged();

		} catch (JSONException e) {
			e.printStackTrace();
		}

		spinnerAdapter.notifyDataSetChanged();

		if (type == ADATAProviderType.CGI)
			setRemoteMenu(mMenu);
		else
			setLocalMenu(mMenu);

	}
	
	
	/**
	 * Inflated once per instance; later calls return the same view, so spinnerAdapter and
	 * spinnerDownList are built only once.
	 */
	@SuppressLint("NewApi")
	private View initSpinner() {

		if (actionbarLayout == null) {

			actionbarLayout = LayoutInflater.from(getActivity()).inflate(
					R.layout.actionbar_spinner, null);
			spinner = (Spinner) actionbarLayout
					.findViewById(R.id.action_bar_spinner);
			spinnerAdapter = new ListAdapter();
			spinner.setAdapter(spinnerAdapter);

		}

		return actionbarLayout;
	}
	
	
	/**
	 * The spinner's closed view always shows the selection count, while its drop-down lists the
	 * two actions; tapping an action's text calls selectAll.
	 */
	private class ListAdapter extends BaseAdapter implements SpinnerAdapter {

		int size = 0;

		/**
		 * The labels are appended, so this constructor must run only once per list, which
		 * initSpinner's null check ensures.
		 */
		private ListAdapter() {

			if (spinnerDownList == null)
				spinnerDownList = new ArrayList<String>();

			spinnerDownList.add(getResources().getString(R.string.unselect));
			spinnerDownList.add(getResources().getString(R.string.select_all));

		}

		public int getCount() {

			return spinnerDownList.size();
		}

		public Object getItem(int position) {

			return spinnerDownList.get(position);
		}

		public long getItemId(int position) {

			return position;
		}

		/**
		 * A new TextView each call showing the live count; this is why the selection paths call
		 * spinnerAdapter.notifyDataSetChanged after changing selectList.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView = new TextView(getActivity());
			textView.setTextAppearance(getActivity(),
					android.R.style.TextAppearance_Large);
			textView.setText(getSelectCount());
			return textView;
		}

		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {

			final View result;
			final ViewHolder holder;

			// Drop-down rows are recycled through the ViewHolder kept in the view's tag.
			if (convertView == null) {
				final LayoutInflater inflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				result = inflater.inflate(R.layout.spinner_drop_down_item,
						parent, false);
				holder = new ViewHolder();
				holder.textItem = (TextView) result
						.findViewById(R.id.selectItem);

				result.setTag(holder);

			} else {
				result = convertView;
				holder = (ViewHolder) result.getTag();
			}

			Bundle bundle = getArguments();

			if ("Album".equals(bundle.getString("MediaType")))
				size = ((AlbumGridAdapter) adapter).findMediaList().size();
			else
				size = ((GridAdapter) adapter).findMediaList().size();

			holder.textItem.setText((String) getItem(position));

			// The action runs from a click on the row's text, matched by the label it contains,
			// rather than from the spinner's item-selected callback.
			holder.textItem.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String item = ((TextView) v).getText().toString();

					if (item.contains(getResources().getString(
							R.string.unselect))) {

						// selectAll(false) already empties selectList, so the clear after it
						// leaves the same empty list.
						selectAll(false);
						selectList.clear();
						spinnerAdapter.notifyDataSetChanged();

					} else if (item.contains(getResources().getString(
							R.string.select_all))) {

						selectAll(true);
						spinnerAdapter.notifyDataSetChanged();

					}

				}

			});

			return result;
		}

	}
	
	
	public class ViewHolder {
		public TextView textItem;

	}
	
	
	/**
	 * With three entries selected this returns "3 selected".
	 */
	String getSelectCount() {
		int selectCount = selectList.size();
		return selectCount + " selected";
	}

	/**
	 * Replaces the spinner's adapter with a plain three-item list of the count, "Select All" and
	 * "Unselect", then selects the given position.
	 */
	public void refreshSelectCount(int position) {

		String select = getSelectCount();
		String selectAll = "Select All";
		String unselect = "Unselect";
		String[] mItems = { select, selectAll, unselect };

		ArrayAdapter<String> spAdapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_expandable_list_item_1, mItems);

			spinner.setAdapter(spAdapter);

		spinner.setSelection(position);

	}

	/**
	 * Runs again each time the panel menu is invalidated, so it is how mode changes reach the
	 * action bar; it empties selectList on every rebuild.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		mMenu = menu;

		getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(
				true);
		// Selection mode hides the title, shows the count spinner and inflates the remote or local
		// selection menu, then sets its enabled items from selectList.
		if (isSelectable) {

			selectList.clear();
			spinnerAdapter.notifyDataSetChanged();

			getSherlockActivity().getSupportActionBar()
					.setDisplayShowCustomEnabled(true);
			getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(false);

			// The provider type comes from the hosting activity's "ProviderBundle", the same
			// source the click handler uses for choosing between setRemoteMenu and setLocalMenu.
			Bundle bundle = getActivity().getIntent().getBundleExtra(
					"ProviderBundle");
			int type = bundle.getInt("ProviderType", ADATAProviderType.CURSOR);

			if (type == ADATAProviderType.CGI) {
				getSherlockActivity().getSupportMenuInflater().inflate(
						R.menu.menu_remote_grid_select, menu);

				setRemoteMenu(menu);
			}

			else {
				getSherlockActivity().getSupportMenuInflater().inflate(
						R.menu.menu_local_grid_select, menu);

				setLocalMenu(menu);
			}

		} else {

			selectList.clear();
			spinnerAdapter.notifyDataSetChanged();

			getSherlockActivity().getSupportActionBar()
					.setDisplayShowCustomEnabled(false);
			getSherlockActivity().getSupportActionBar()
					.setDisplayShowTitleEnabled(true);

			String state = getArguments().getString("MediaType");

			// Outside selection mode only the grid operations menu is shown, with the spinner
			// hidden and the title back.
			getSherlockActivity().getSupportMenuInflater().inflate(
					R.menu.menu_grid_operations, menu);

		}

	}

	/**
	 * Delete and download start disabled and are enabled once at least one entry is selected; the
	 * items must exist, so this is called only with the remote selection menu.
	 */
	private void setRemoteMenu(Menu menu) {
		menu.findItem(R.id.grid_delete).setEnabled(false);
		menu.findItem(R.id.grid_download).setEnabled(false);

		if (selectList.size() >= 1) {
			menu.findItem(R.id.grid_delete).setEnabled(true);
			menu.findItem(R.id.grid_download).setEnabled(true);

		}

	}

	/**
	 * The local counterpart: delete and upload are enabled only while selectList holds at least
	 * one entry.
	 */
	private void setLocalMenu(Menu menu) {
		menu.findItem(R.id.grid_delete).setEnabled(false);
		menu.findItem(R.id.grid_upload).setEnabled(false);

		if (selectList.size() >= 1) {
			menu.findItem(R.id.grid_delete).setEnabled(true);
			menu.findItem(R.id.grid_upload).setEnabled(true);

		}

	}

	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

		switch (menuItem.getItemId()) {
		case android.R.id.home:
			Log.d(TAG, "GoHome~~");

			// Home leaves selection mode first, clearing every selection flag and relisting;
			// outside selection mode it is left to the default handling.
			if (isSelectable) {
				isSelectable = false;
				getActivity().getWindow().invalidatePanelMenu(
						Window.FEATURE_OPTIONS_PANEL);

				mProvider.list(true);
				initSelectList();

			} else
				return super.onOptionsItemSelected(menuItem);

			break;

		case R.id.sort:

			// The dialog's callbacks, in onSortFuncClickListener, sort the adapter in place.
			if (isListShown) {

				if ("Album".equals(mMediaType))
					DialogFactory.sortMusicDialog(mContext,
							onSortFuncClickListener);
				else
					DialogFactory.sortDialog(mContext, onSortFuncClickListener);

			}

			break;

		case R.id.grid_select:

			Log.d(TAG,
					"Grid_select:isListShown:" + isListShown);

			// Selection mode starts with nothing selected; invalidating the panel menu rebuilds it
			// with the selection menu.
			if (isListShown) {
				isSelectable = true;
				getActivity().getWindow().invalidatePanelMenu(
						Window.FEATURE_OPTIONS_PANEL);
				initSelectList();
				
			}

			break;

		case R.id.grid_delete:
			// On confirmation a fresh provider is built for the kind of storage listed: WebDAV for
			// CGI sources, the external provider for external storage and the SD provider
			// otherwise; its listener does the deleting once connected.
			if (isListShown)

				DialogFactory.deleteDialog(getActivity(),
						new OnDeleteFuncClickListener() {

					@Override
					public void deleteItems() {
						
						if(selectList.size() > 0){
							
								// Unlike the menu code, this reads the provider type from the
								// fragment arguments.
								int type = getArguments().getInt("ProviderType", ADATAProviderType.CURSOR);

								if (type == ADATAProviderType.CGI) {
									Log.d(TAG,
											"ADATAProviderType.CGI:True");
									deleteProvider = new ADATAWebDavProvider();
									deleteProvider.setInfo(ProviderFactory
											.getInstance().getRemoteInfo());
				
								} else {
									Log.d(TAG,
											"ADATAProviderType.CGI:false");
									if (MainDevicePicker.getInstance()
											.getLocalMainDevice()
											.equals("IsExternalProvider")) {
				
										Log.d(TAG,
												"External:"
														+ MenuDrawerInstance
																.getInstance()
																.getSelectedMenuDrawer()
																.getItemName());

										deleteProvider = new ADATAExternalProvider(
												getActivity());
										deleteProvider
												.setInfo(ProviderFactory
														.getInstance()
														.getExternalInfo(
																getActivity(),
																MenuDrawerInstance
																		.getInstance()
																		.getSelectedMenuDrawer()
																		.getItemPath()));
				
									} else {
										deleteProvider = new ADATASDProvider(
												getActivity());
										deleteProvider.setInfo(ProviderFactory
												.getInstance().getLocalInfo());
				
									}
								}
								// Connecting triggers listener.onConnected, which expands albums
								// and calls delete; the field is cleared again in onDeleted or
								// onError.
								deleteProvider.setListener(listener);
								deleteProvider.connect();
						}
					}

				});
			break;

		case R.id.grid_upload:

			if (isListShown) {

				Intent intent = new Intent(getActivity(),
						ChooseFolderActivity.class);

				Bundle bundle = new Bundle();

				// External storage uploads into a folder chosen on the same external storage;
				// every other main device uploads to the WebDAV side. The result arrives as
				// request 2.
				if (MainDevicePicker.getInstance().getMainDevice()
						.equals("IsExternalProvider")) {

					bundle.putInt("ProviderType", ADATAProviderType.CURSOR);
					bundle.putString("IsLocalProvider", mLocalType);
					bundle.putString("IsExternal", mExtTAG);

				} else {
					bundle.putInt("ProviderType", ADATAProviderType.WEBDAV);
				}

				bundle.putString("State",
						getResources().getString(R.string.upload));
				intent.putExtra("ProviderBundle", bundle);

				startActivityForResult(intent, 2);

			}

			break;

		case R.id.grid_cancel:

			Log.d(TAG, "Grid_Cancel:isListShown:"
					+ isListShown);

			if (isListShown) {
				// Cancel leaves selection mode and clears every selection flag but, unlike home,
				// does not relist.
				isSelectable = false;
				getActivity().getWindow().invalidatePanelMenu(
						Window.FEATURE_OPTIONS_PANEL);
				initSelectList();
			}

			break;

		case R.id.grid_download:

			if (isListShown) {
				Intent intent = new Intent(getActivity(),
						ChooseFolderActivity.class);

				Bundle bundle = new Bundle();

				// Downloads always choose a destination folder on the SD card; the result arrives
				// as request 1.
				bundle.putInt("ProviderType", ADATAProviderType.SDCARD);
				bundle.putString("IsLocalProvider", mLocalType);
				bundle.putString("State",
						getResources().getString(R.string.download));
				intent.putExtra("ProviderBundle", bundle);

				startActivityForResult(intent, 1);
			}

			break;
		default:
			return super.onOptionsItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Non-null only while a delete is running.
	 */
	ADATAProvider deleteProvider = null;

	/**
	 * Listener for the temporary delete provider: on connect it builds the list of items to
	 * delete, and on success it removes them from the adapter and reconnects the main provider.
	 */
	ADATAProviderListener listener = new ADATAProviderListener() {

		@Override
		public void onConnected() {

			Bundle bundle = getArguments();
			int type = bundle.getInt("ProviderType", ADATAProviderType.CURSOR);

			String mediaType = bundle.getString("MediaType");
			
			List<JSONObject> listNeedDelete;
			
			// Albums are expanded into their songs, since the provider deletes files and not
			// albums.
			if ("Album".equals(mediaType)) {

				listNeedDelete = new ArrayList<JSONObject>();

				if (type == ADATAProviderType.CGI) {

					for (JSONObject item : selectList) {

						JSONArray arr = item.optJSONArray("songs");

						if (arr != null)
							for (int i = 0; arr.length() > i; i++) {

								final JSONObject obj = arr.optJSONObject(i);

								try {
									String path = obj.optString("path");
									// The file name is the part after the last slash, so a song
									// path "/Music/a.mp3" gives the name "a.mp3", and the uri is
									// the gateway's WebDAV prefix plus the encoded path.
									String name = path.substring(path
											.lastIndexOf("/") + 1);
									obj.put("name", name);

									String uri = Webdav
											.getPrefix(AirElite.gatewayIP)
											+ UrlUtil.encodePath(path);
									obj.put("uri", uri);
									obj.put("thumbnailPath",
											item.optString("thumbnailPath"));
									obj.put("mime", item.optString("mime"));
								} catch (JSONException e) {
									e.printStackTrace();
								}

								listNeedDelete.add(obj);
							}
					}

				} else {

					for (JSONObject selectedItem : selectList) {

						String name = selectedItem.optString("name");
						String artist = selectedItem.optString("album_artist");
						String thumb = selectedItem.optString("thumbnailPath");

						// Local albums are re-queried and limited to the current storage, as when
						// an album is opened.
						JSONObject item = queryAlbumContent(name, artist, thumb);
						item = analyzeAlbumDataFrom(item);
						JSONArray songs = item.optJSONArray("songs");
						
						Log.d(TAG, "DeleteListerner:"+selectedItem.toString());

						if (songs != null)
							for (int i = 0; songs.length() > i; i++) {

								JSONObject obj = songs.optJSONObject(i);

								try {
									obj.put("name", name);
									obj.put("album_artist", artist);
									String uri = obj.optString("uri");
									obj.put("uri", uri);
									obj.put("IsExternal", mExtTAG);

								} catch (JSONException e) {
									e.printStackTrace();
								}

								listNeedDelete.add(obj);
							}

					}

				}

				// selectList now holds the songs rather than the albums, and onDeleted hands
				// exactly this list to the adapter.
				selectList = listNeedDelete;
			} else
				listNeedDelete = selectList;

			// Shown until onDeleted or onError hides it.
			showProgress(getResources().getString(R.string.progress));
		
			deleteProvider.delete(listNeedDelete);

		}

		@Override
		public void onDisconnected() {

		}

		@Override
		public void onChangeDirectory(String path) {

		}

		@Override
		public void onList(JSONObject status, boolean error) {

		}

		@Override
		public void onMoved() {

		}

		// Removes the deleted entries from the adapter, leaves selection mode, replaces the main
		// provider so the grid relists, and drops the temporary provider.
		@Override
		@SuppressLint("NewApi")
		public void onDeleted() {
			Log.d(TAG, "onDeleted");

			Bundle bundle = getArguments();
			int type = bundle.getInt("ProviderType", ADATAProviderType.CURSOR);

			String mediaType = bundle.getString("MediaType");
			if ("Album".equals(mediaType)) {

				((AlbumGridAdapter) adapter).deleteList(selectList);

			} else {

				((GridAdapter) adapter).deleteList(selectList);

			}

			hideProgress();
			isSelectable = false;
			initSelectList();

			getActivity().getWindow().invalidatePanelMenu(
					Window.FEATURE_OPTIONS_PANEL);
			canSelectable(isSelectable);

				// The old provider is disconnected before a new one is made; the new one's
				// onConnected lists again.
				mProvider.disconnect();
				createProvider(type);

			// The temporary provider is dropped only after the list refresh has been started.
			deleteProvider.setListener(null);
			deleteProvider = null;

		}

		@Override
		public void onDirectoryCreated() {

		}

		@Override
		public void onSorted(JSONObject status, boolean error) {

		}

		@Override
		public void onSearchResult(JSONObject status, boolean error) {

		}

		@Override
		public void onError(String msg) {
			// A failed connect or delete closes the progress dialog and drops the temporary
			// provider, so the selection stays and the next delete starts afresh.
			hideProgress();
			deleteProvider.setListener(null);
			deleteProvider = null;
		}

	};

	/**
	 * Clears "isSelect" on every selected object so the grid draws them unselected, then empties
	 * the list; the adapter must already exist.
	 */
	public void initSelectList() {

		for (JSONObject item : selectList) {
			try {
				item.putOpt("isSelect", false);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		selectList.clear();

		adapter.notifyDataSetChanged();
		spinnerAdapter.notifyDataSetChanged();

	}

	/**
	 * Set when the photo viewer returns and consumed by the next onList, which restores the
	 * position instead of appending.
	 */
	boolean isScrool = false;

	/**
	 * Request 1 is a download and request 2 an upload, each queued before initSelectList empties
	 * the selection they read; request 1000 is the photo viewer returning.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {

			Log.d(TAG, "onActivityResult:WiFiWithUSBDownload");
			WiFiWithUSBDownload(data);

			isSelectable = false;
			initSelectList();

			spinnerAdapter.notifyDataSetChanged();
			getActivity().getWindow().invalidatePanelMenu(
					Window.FEATURE_OPTIONS_PANEL);

			mProvider.list(true);

		} else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {

			Log.d(TAG, "onActivityResult:WiFiWithUSBUpload");
			WiFiWithExternalUpload(data);

			isSelectable = false;
			initSelectList();

			spinnerAdapter.notifyDataSetChanged();
			getActivity().getWindow().invalidatePanelMenu(
					Window.FEATURE_OPTIONS_PANEL);

			mProvider.list(true);

		}

		if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {

			// Defaults to 0 when the viewer sends no index.
			scrollIndex = data.getIntExtra("index", 0);

			isScrool = true;

			isSelectable = false;
			selectList.clear();
			spinnerAdapter.notifyDataSetChanged();
			getActivity().getWindow().invalidatePanelMenu(
					Window.FEATURE_OPTIONS_PANEL);

			// The forced relist reaches onList with isScrool set, which re-binds the adapter and
			// scrolls to scrollIndex.
			mProvider.list(true);

		}

	}

	/**
	 * Builds the list to fetch (album songs from the external or remote source, or the selected
	 * entries themselves), gives each a unique name and a destination in the chosen folder, then
	 * queues it on AirEliteLocal.
	 */
	private void WiFiWithUSBDownload(Intent data) {
		List<JSONObject> listNeedDownload;
		Bundle bundle = getArguments();

		String mediaType = bundle.getString("MediaType");
		if ("Album".equals(mediaType)) {

			// The new list is filled in place by USBDownload or WiFiDownload, which both read
			// selectList.
			listNeedDownload = new ArrayList<JSONObject>();

			if (MainDevicePicker.getInstance().getMainDevice() == "IsExternalProvider")
				USBDownload(listNeedDownload);
			else {
				WiFiDownload(listNeedDownload);
			}

		} else
			listNeedDownload = selectList;

		Set<String> names = new HashSet<String>();
		for (JSONObject item : listNeedDownload) {

			// No separator is added, so the name is appended directly to the "currentDir" string
			// the folder chooser returned.
			String des_comm_path = data.getStringExtra("currentDir");
			// Names are made unique within this one transfer, so two selected "a.jpg" files become
			// "a.jpg" and "a (1).jpg".
			String name = freeName(item.optString("name"), names);
			try {
				// The name's bytes in the platform default charset are decoded again as UTF-8;
				// with a UTF-8 default this gives back the same text.
				des_comm_path = des_comm_path
						+ new String(name.getBytes(), "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			Log.d(TAG,
					"Download:{Source:"
							+ item.optString("thumbnailPath")
							+ "Dst:" + des_comm_path);

			try {
				item.put("name", name);
				item.put("thumb", item.optString("thumbnailPath"));
				item.put("mime", item.optString("mime"));
				item.put("des", des_comm_path);
				item.put("isUpload", false);
				// "isUpload" false and the current main device let the transfer task know the
				// direction and source.
				item.put("mode", MainDevicePicker.getInstance().getMainDevice());

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Tasks are keyed by file name. Any earlier task with the same name is removed first,
			// so this fetch replaces it instead of clashing with it. Two selected files with the
			// same name were given names of their own above.
			if (AirEliteLocal.getInstance().getTask(name) != null)
				try {
					AirEliteLocal.getInstance().getTaskPool().remove(name);
				} catch (ConcurrentModificationException e) {
					e.printStackTrace();
				}

			AirEliteLocal.getInstance().fetch(name, item, false);

		}
	}

	

	/**
	 * Expands each selected remote album's "songs" into entries with a name, a gateway WebDAV uri,
	 * the album's thumbnail and mime, added to the given list.
	 */
	private void WiFiDownload(List<JSONObject> listNeedDownload) {
		// if WIFI

		for (JSONObject selectedItem : selectList) {

			JSONArray arr = selectedItem.optJSONArray("songs");

			if (arr != null)
				for (int i = 0; arr.length() > i; i++) {

					final JSONObject obj = arr.optJSONObject(i);

					try {
						String path = obj.optString("path");
						String name = path.substring(path.lastIndexOf("/") + 1);
						obj.put("name", name);
						String uri = Webdav.getPrefix(AirElite.gatewayIP)
								+ UrlUtil.encodePath(path);
						obj.put("uri", uri);
						obj.put("thumbnailPath",
								selectedItem.optString("thumbnailPath"));
						obj.put("mime", selectedItem.optString("mime"));
					} catch (JSONException e) {
						e.printStackTrace();
					}

					listNeedDownload.add(obj);
				}

		}

	}

	/**
	 * Expands each selected album through the local media query, naming every song by the last
	 * segment of its path; unlike opening or deleting, the songs are not filtered by storage.
	 */
	private void USBDownload(List<JSONObject> listNeedDownload) {
		Log.d(TAG, "USBDownload" + selectList.size());

		// if external
		for (JSONObject selectedItem : selectList) {

			String name = selectedItem.optString("name");
			String artist = selectedItem.optString("album_artist");
			String thumbnailPath = selectedItem.optString("thumbnailPath");

			JSONObject item = queryAlbumContent(name, artist, thumbnailPath);
			JSONArray songs = item.optJSONArray("songs");
			Log.d(TAG, "USBDownload:OutSide:" + songs);

			if (songs != null)
				for (int i = 0; songs.length() > i; i++) {

					JSONObject obj = songs.optJSONObject(i);

					try {
						String uri = obj.optString("uri");
						String fileName = uri
								.substring(uri.lastIndexOf("/") + 1);
						obj.put("name", fileName);
						obj.put("uri", uri);

					} catch (JSONException e) {
						e.printStackTrace();
					}

					listNeedDownload.add(obj);
				}
		}

	}

	/**
	 * The upload counterpart of WiFiWithUSBDownload: albums are expanded through the local media
	 * query, names are made unique, and each item is queued with "isUpload" true.
	 */
	private void WiFiWithExternalUpload(Intent data) {
		Bundle bundle = getArguments();

		String mediaType = bundle.getString("MediaType");
		List<JSONObject> listNeedUpload;

		if ("Album".equals(mediaType)) {

			listNeedUpload = new ArrayList<JSONObject>();

			for (JSONObject selectedItem : selectList) {

				String name = selectedItem.optString("name");
				String artist = selectedItem.optString("album_artist");
				String thumbnailPath = selectedItem.optString("thumbnailPath");

				JSONObject item = queryAlbumContent(name, artist, thumbnailPath);
				JSONArray songs = item.optJSONArray("songs");

				if (songs != null)
					for (int i = 0; songs.length() > i; i++) {

						JSONObject obj = songs.optJSONObject(i);

						try {
							String uri = obj.optString("uri");
							String fileName = uri
									.substring(uri.lastIndexOf("/") + 1);
							obj.put("name", fileName);
							obj.put("uri", uri);

						} catch (JSONException e) {
							e.printStackTrace();
						}

						listNeedUpload.add(obj);
					}
			}

		} else
			listNeedUpload = selectList;

		Set<String> names = new HashSet<String>();
		for (JSONObject item : listNeedUpload) {

			String des_comm_path = data.getStringExtra("currentDir");
			String name = freeName(item.optString("name"), names);
			try {
				des_comm_path = des_comm_path
						+ new String(name.getBytes(), "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			try {
				// on Lollipop and above, map both paths onto the first SD card reachable through SAF
				if (isLollipop) {

					// Takes the first storage of SD card type, and only while the SAF provider has
					// an SD path; otherwise no storage is chosen and the paths stay as they are.
					Iterator<String> iterator = StorageStore.getInstance()
							.getStorageList().keySet().iterator();
					StorageState sdStorage = null;

					while (iterator.hasNext()) {
						String key = iterator.next();
						StorageState storage = StorageStore
								.getInstance().getStorageList().get(key);

						if (extSD.getExtSDSAFPath() != null
								&& storage.getStorageType() == StorageType.isSDCard) {
							sdStorage = storage;
							break;
						}
					}

					if (sdStorage != null) {
						String uri = item.getString("uri");
						String extSDPath = extSD.getSAFExtSDPath(uri,
								sdStorage.getStoragePath());
						des_comm_path = extSD.getSAFExtSDPath(des_comm_path,
								sdStorage.getStoragePath());
						// Both the source uri and the destination path are rewritten through the
						// SAF provider against the SD root, and that root is stored under
						// "des_comm_path".
						item.put("uri", extSDPath);
						item.put("des_comm_path", sdStorage.getStoragePath());
					}
				}

				item.put("name", name);
				item.put("thumb", item.optString("thumbnailPath"));
				item.put("des", des_comm_path);
				item.put("isUpload", true);
				item.put("mode", MainDevicePicker.getInstance().getMainDevice());

			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (AirEliteLocal.getInstance().getTask(name) != null)
				try {
					AirEliteLocal.getInstance().getTaskPool().remove(name);
				} catch (ConcurrentModificationException e) {
					e.printStackTrace();
				}

			// Same replacement as for downloads: an earlier task with this name is removed so this
			// fetch takes its place.
			AirEliteLocal.getInstance().fetch(name, item, false);

		}
	}


	/**
	 * The name, or where an earlier file of the same transfer took it (the same name in another
	 * folder), one of its own such as "a (1).jpg"; the name returned is added to names.
	 */
	private static String freeName(String name, Set<String> names) {
		// The suffix goes before the last dot only when that dot is not the first character. With
		// "a.jpg" taken, it gives "a (1).jpg", then "a (2).jpg"; ".nomedia" has its dot at 0, so
		// it becomes ".nomedia (1)".
		int dot = name.lastIndexOf(".") > 0 ? name.lastIndexOf(".") : name.length();
		String free = name;
		// Set.add returns false while the candidate is already present, so the loop tries n = 1,
		// 2, … until a free name is added.
		for (int n = 1; !names.add(free); n++)
			free = name.substring(0, dot) + " (" + n + ")" + name.substring(dot);
		return free;
	}

	/**
	 * Opens a file by path with the system viewer for its mime, keeping the viewer out of history;
	 * when no app can handle it a toast is shown.
	 */
	private class OpenFile implements Runnable {

		private String uri;
		private String mime;

		public OpenFile(String uri, String mime) {
			this.uri = uri;
			this.mime = mime;
		}

		@Override
		public void run() {
			try {
				File file = new File(uri);
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), mime);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				String msg = getString(R.string.no_vaild_app_found);
				Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Starts the in-app video player with the entry passed as a JSON string under "Video Item".
	 */
	private class OpenVideo implements Runnable {

		private JSONObject entry;

		public OpenVideo(JSONObject entry) {
			this.entry = entry;
		}

		@Override
		public void run() {

			Intent intentToVideoView = new Intent(getActivity(),
					ADATAVideoPlayerActivity.class);

			intentToVideoView.putExtra("Video Item", entry.toString());

			getActivity().startActivity(intentToVideoView);
		}
	}

	/**
	 * Downloads a remote file into the external cache in the background, then opens the local copy
	 * with OpenFile; a progress dialog covers the download.
	 */
	public class ReadTempDocTask extends
			AsyncTask<JSONObject, Void, JSONObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// This dialog can be cancelled by the user, unlike the one from showProgress, and it
			// shares the same field so neither stacks on the other.
			if (mProgressDialog == null) {
				String title = getString(R.string.open_file);
				String msg = getString(R.string.opening);

				mProgressDialog = ProgressDialog.show(getSherlockActivity(),
						title, msg, true, true);
			}
		}

		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			File cacheDir = getActivity().getExternalCacheDir();
			String mCacheDir = cacheDir.getAbsolutePath();

			JSONObject srcFile = params[0];
			String filename = srcFile.optString("name");

			String src = srcFile.optString("uri");
			// The destination is the cache path plus the remote entry's name exactly as listed.
			String dst = mCacheDir + "/" + filename;

			// Only a name that resolves to a file directly inside the cache is downloaded. "a.txt"
			// passes; "sub/a.txt" resolves into a subfolder and "../a.txt" into the cache's
			// parent, so both return null and nothing is fetched.
			if (!isDirectChild(cacheDir, new File(dst)))
				return null;

			ADATAHttpDownloader downloader = new ADATAHttpDownloader();
			downloader.download(src, dst, null);

			JSONObject dstFile = new JSONObject();
			try {
				dstFile.put("name", filename);
				// The mime is derived from the file name instead of being taken from the remote
				// entry.
				dstFile.put("mime", MimeUtil.getMimeTypeFromFilename(filename));
				dstFile.put("uri", dst);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return dstFile;
		}

		/**
		 * Both sides are made canonical, so "..", "." and symbolic links are resolved before the
		 * parent is compared; an IOException counts as not a child.
		 */
		private boolean isDirectChild(File dir, File file) {
			try {
				File parent = file.getCanonicalFile().getParentFile();
				return parent != null
						&& parent.equals(dir.getCanonicalFile());
			} catch (IOException e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);

			// The dialog is closed for every result, and a null result from the name check ends
			// the task without opening anything.
			mProgressDialog.dismiss();
			mProgressDialog = null;
			if (result == null)
				return;
			new OpenFile(result.optString("uri"), result.optString("mime"))
					.run();
		}
	}

	/**
	 * Sorts the current adapter with strings from the sort arrays in resources; the date sort
	 * applies only to the file grid, while A to Z uses the first music or file sort entry.
	 */
	OnSortFuncClickListener onSortFuncClickListener = new OnSortFuncClickListener() {

		@Override
		public void soryByDate() {
			
			String[] sort_function_array = null;

			// A null context means onCreate has not run yet, so there is no adapter to sort.
			if (mContext != null) {

				String media = mMediaType;
				if (!"Album".equals(media)) {
					sort_function_array = getActivity()
							.getResources().getStringArray(
									R.array.sort_function);

					((GridAdapter) adapter).sort(sort_function_array[1]);
				}
			}
		}

		@Override
		public void soryByAToZ() {
			String[] sort_function_array = null;

			if (mContext != null) {

				String media = mMediaType;

				if ("Album".equals(media)) {

					sort_function_array = getActivity()
							.getResources()
							.getStringArray(R.array.sort_music_function);

					((AlbumGridAdapter) adapter)
							.sort(sort_function_array[0]);

				} else {

					sort_function_array = getActivity()
							.getResources().getStringArray(
									R.array.sort_function);

					((GridAdapter) adapter).sort(sort_function_array[0]);
				}
			}
		}
	};




}
