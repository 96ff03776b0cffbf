/*
 * Browses one storage provider's folders as a list, opens files by MIME type, and runs a selection
 * mode for move, rename, delete, download and upload. The provider chosen in onCreate reports back
 * through providerListener. Connecting leads to changeDirectory or list, onChangeDirectory
 * rewrites the static AirElite.currentPath and the title, and each listing lands in the adapter.
 * The flag isSelectable and the shared selectList drive the checkboxes, the "N selected" spinner
 * and which menu items are enabled. Folder-picker results come back in onActivityResult, which
 * reconnects the provider to relist. Grid delete uses a temporary provider with its own listener.
 */
package com.alderix.otg.ui.filelist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.alderix.otg.ADATAProvider.ADATAExternalProvider;
import com.alderix.otg.ADATAProvider.ADATASDProvider;
import com.alderix.otg.AirElite;
import com.alderix.otg.ProviderFactory;
import com.alderix.otg.R;
import com.alderix.otg.aboveLollipop.SAFSDAbsoluteProvider;
import com.alderix.otg.dialog.DialogFactory;
import com.alderix.otg.dialog.OnDeleteFuncClickListener;
import com.alderix.otg.dialog.OnMkdirFuncClickListener;
import com.alderix.otg.dialog.OnRenameFuncClickListener;
import com.alderix.otg.dialog.OnSortFuncClickListener;
import com.alderix.otg.downloader.AirEliteLocal;
import com.alderix.otg.mainPicker.MainDevicePicker;
import com.alderix.otg.storage.StorageState;
import com.alderix.otg.storage.StorageStore;
import com.alderix.otg.storage.StorageType;
import com.alderix.otg.ui.choosefolder.ChooseFolderActivity;
import com.alderix.otg.ui.list.BaseListFragment;
import com.alderix.otg.ui.list.ListFragmentInterface;
import com.alderix.otg.ui.menudrawer.MenuDrawerInstance;
import com.alderix.otg.utils.OpenFileUtility;
import com.alderix.otg.utils.comparator.FileDateComparator;
import com.alderix.otg.utils.comparator.FileNameComparator;
import com.alderix.otg.utils.ext.client.provider.ADATAProvider;
import com.alderix.otg.utils.ext.client.provider.ADATAProviderInterface;
import com.alderix.otg.utils.ext.client.provider.ADATAProviderListener;
import com.alderix.otg.utils.ext.client.provider.ADATAProviderType;
import com.alderix.otg.utils.ext.client.provider.ADATAWebDavProvider;
import com.alderix.otg.utils.ext.utils.LogUtil;
import com.alderix.otg.utils.ext.utils.MimeUtil;
import com.alderix.otg.utils.jsonutils.JSONList;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is also its own resource adapter: getResourceAdapter returns this, so the base list
 * calls back into createObjectView, createEmptyView and the click handlers here for each row and
 * state.
 */
public class FileListFragement extends BaseListFragment<JSONObject> implements ListFragmentInterface<JSONObject> {
    public static final String TAG = "FileListFragement";
    /**
     * Computed once per instance; it gates only the storage-access path rewriting in
     * WiFiWithUSBUpload.
     */
    private final boolean isLollipop = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    private Context mContext;
    private int mProviderType;
    /**
     * The "Wait" spinner from showProgress. It is closed by hideProgress, which runs on the next
     * onList or on a failed grid delete.
     */
    private ProgressDialog mProgress;
    /**
     * The progress dialog shown by showProgressDialog before move, rename and delete. It is
     * dismissed in the no-argument refreshAdapterData once the provider reports completion.
     */
    private ProgressDialog mProgressDialog;
    /**
     * The latest listing from the provider, a JSON object with a "list" array and an "isRoot"
     * flag. selectAll, the spinner drop-down, the sort/rename/mkdir guards and the image and audio
     * openers all read it.
     */
    private JSONObject mContent;
    private OpenFileUtility.ReadTempDocTask mReadTempDocTask;
    /**
     * Read from the "MediaType" argument on each connect. When set, the fragment opens that
     * directory directly, and sorting is done by the adapter instead of the provider.
     */
    private String mediaType;
    /**
     * False from a directory change until a listing reaches the adapter. While it is false, most
     * options-menu actions do nothing, so they never act on a stale or half-loaded list.
     */
    private boolean isListShown = false;
    /**
     * Kept from onCreateOptionsMenu so that entry clicks and select-all can enable or disable
     * items later without rebuilding the menu.
     */
    Menu mMenu;
    SearchView searchView;
    View actionbarLayout;
    /**
     * Created lazily on the first new row and then shared by every ListEntryView. It only asks the
     * adapter to redraw.
     */
    private ListEntryView.OnFileListListener onFileListListener;
    public ADATAProviderInterface mProvider;
    private String mLocalType;
    private String mExtTAG;
    private SAFSDAbsoluteProvider extSD;

    /**
     * Callbacks of the main provider; these callbacks are the only place where listings enter the
     * adapter.
     */
    ADATAProviderListener providerListener = new ADATAProviderListener() {

        @Override
        public void onConnected() {
            // With no media type, the last path is restored. An empty, null or "/" path lists the
            // top level; any other path is cut at its last slash and opened with changeDirectory.
            Bundle bundle = FileListFragement.this.getArguments();
            mediaType = bundle.getString("MediaType");
            Log.d(TAG, "onConnect:" + AirElite.currentPath);
            if (mediaType == null) {
                if (AirElite.currentPath == null || AirElite.currentPath.isEmpty() || AirElite.currentPath.equals("/")) {
                    mProvider.list(false);
                } else {
                    String rootPath = AirElite.currentPath;
                    Log.i("Path", rootPath);
                    if (rootPath != "/" && rootPath.length() > 0) {
                        // currentPath is built by onChangeDirectory with a trailing slash, so the
                        // last slash is usually that one. For example, "Music/Pop/" becomes
                        // "Music/Pop", which is the same folder without its slash.
                        rootPath = rootPath.substring(0, rootPath.lastIndexOf("/"));
                    }
                    // A single-level path such as "Music" has no slash, so lastIndexOf returns -1
                    // and substring(0, -1) would throw.
                    if (rootPath.length() == 0) {
                        rootPath = "/";
                    }
                    mProvider.changeDirectory(rootPath);
                }
            } else {
                // The media-type string itself is passed as the directory to open.
                mProvider.changeDirectory(mediaType);
            }
            // onBackClick reads this flag: while it is false, back finishes the activity instead
            // of asking for the parent directory.
            AirElite.getInstance().isConnect = true;
        }

        @Override
        public void onDisconnected() {
            AirElite.getInstance().isConnect = false;
        }

        @SuppressLint("NewApi")
        @Override
        public void onChangeDirectory(String currentDirectory) {
            // Clearing isListShown blocks menu actions until the new listing arrives through
            // onList.
            isListShown = false;
            String currentDir = currentDirectory;
            String[] currentDirArr = currentDir.split("/");
            // Reset CurrentPath
            AirElite.currentPath = "";
            // currentPath is rebuilt from the non-empty segments, each followed by a slash. For
            // example, "/Music//Pop/" splits into "", "Music", "", "Pop" and yields "Music/Pop/".
            for (String child : currentDirArr) {
                if (child.length() > 0) {
                    AirElite.currentPath += child;
                    AirElite.currentPath += "/";
                }
            }
            // One trailing slash is dropped, except on the bare root, so that the last segment can
            // be used as the title. "/Music/Pop/" becomes "/Music/Pop", and then "Pop".
            if (currentDir.length() > 1 && currentDir.endsWith("/")) {
                currentDir = currentDir.substring(0, currentDir.lastIndexOf("/"));
            }
            // The root shows the file_manager string. A name with no slash gives lastIndexOf of
            // -1, so the +1 keeps the whole name.
            if (currentDir.equals("/")) {
                currentDir = mContext.getResources().getString(R.string.file_manager);
            } else {
                currentDir = currentDir.substring(currentDir.lastIndexOf("/") + 1);
            }
            // Uses the framework action bar, unlike the Sherlock support action bar used in
            // onCreateOptionsMenu.
            getSherlockActivity().getActionBar().setTitle(currentDir);
            // Entering a directory always requests a fresh listing; the result arrives in onList.
            mProvider.list(false);
        }

        @Override
        public void onList(JSONObject content, boolean hasMore) {
            mContent = content;
            // Closes any "Wait" spinner left by onActivityResult or by a grid delete before the
            // new data is shown.
            hideProgress();
            refreshAdapterData(content);
        }

        @Override
        public void onError(String szMsg) {
            Log.d(TAG, "onError");
            // Only this exact message marks the session as disconnected. After that, back finishes
            // the activity instead of going to the parent directory.
            if(szMsg.equals("Unable to Login")){
                AirElite.getInstance().isConnect = false;
            }
            // An error is turned into an empty listing marked as root and sent through onList. The
            // spinner is then hidden and the list leaves its loading state.
            JSONObject content = new JSONObject();
            try {
                content.put("list", new JSONArray());
                content.put("isRoot", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            onList(content, false);
        }

        @Override
        public void onMoved() {
            Log.d(TAG, "onMoved");
            // Move, delete and mkdir all end the same way: leave selection mode and list the
            // current folder again.
            refreshAdapterData();
        }

        @Override
        public void onDeleted() {
            Log.d(TAG, "onDeleted");
            refreshAdapterData();
        }

        @Override
        public void onDirectoryCreated() {
            Log.d(TAG, "onDirectoryCreated");
            refreshAdapterData();
        }

        @Override
        public void onSorted(JSONObject content, boolean hasMore) {
            // Sorted and search results replace the data directly. They do not hide the "Wait"
            // spinner, which only onList does.
            Log.d(TAG, "onSorted:" + content.toString());
            refreshAdapterData(content);
        }

        @Override
        public void onSearchResult(JSONObject content, boolean hasMore) {
            Log.d(TAG, "onSearchResult:" + content.toString());
            refreshAdapterData(content);
        }

        // optBoolean gives false when "isRoot" is missing. Setting isListShown here is what
        // re-enables the menu actions after a directory change.
        private void refreshAdapterData(JSONObject content) {
            mContent = content;
            JSONArray data = mContent.optJSONArray("list");
            boolean isRoot = mContent.optBoolean("isRoot");
            mAdapter.setData(new JSONList(data), isRoot);
            setListShown(true);
            isListShown = true;
        }

        @SuppressLint("NewApi")
        private void refreshAdapterData() {
            // Closes the move/rename/delete progress dialog opened by showProgressDialog.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            // Selection mode ends before relisting. The selection refers to entries that may no
            // longer exist after the operation.
            isSelectable = false;
            selectList.clear();
            // Refreshes the spinner so its closed label reads "0 selected".
            spinnerAdapter.notifyDataSetChanged();
            mProvider.list(true);
            // Rebuilds the options menu. With isSelectable now false, onCreateOptionsMenu inflates
            // the normal menu again.
            getActivity().getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
        }
    };

    /**
     * Selection mode. It makes rows show checkboxes, makes entry clicks toggle instead of open,
     * and makes onCreateOptionsMenu inflate the select-operation menus.
     */
    public boolean isSelectable = false;
    /**
     * Entries chosen by the user; move, rename, delete, download and upload all work on this list.
     * selectAll adds the very objects of mContent's list, so the flags written on them are also
     * seen by the adapter.
     */
    public List<JSONObject> selectList = new ArrayList<JSONObject>();
    Spinner spinner;
    /**
     * Holds the two drop-down labels, filled by the ListAdapter constructor: unselect first, then
     * select all.
     */
    List<String> spinnerDownList;
    ListAdapter spinnerAdapter;
    /**
     * Non-null only while a grid delete is running. onDelete uses it instead of mProvider when it
     * is set.
     */
    ADATAProvider deleteProvider = null;

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        Bundle bundle = getArguments();
        // Missing arguments fall back to the SD-card provider type, the "IsSdProvider" local type
        // and a placeholder storage tag.
        mProviderType = bundle.getInt("ProviderType", ADATAProviderType.SDCARD);
        mLocalType = bundle.getString("IsLocalProvider", "IsSdProvider");
        mExtTAG = bundle.getString("IsExternal", "storage tag is none");
        // The external provider is set up with the storage tag before getProvider is asked for the
        // provider of this type.
        ProviderFactory.getInstance().initExternalProvider(mExtTAG);
        mProvider = ProviderFactory.getInstance().getProvider(mProviderType, mLocalType);
        MainDevicePicker.getInstance().setLocalMainDevice(mLocalType);
        // The provider connects right away. The first listing follows through onConnected, then
        // changeDirectory or list.
        initProvider();
        initSpinner();
        if (extSD == null)
            extSD = new SAFSDAbsoluteProvider();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Makes onCreateOptionsMenu and onOptionsItemSelected run for this fragment.
        setHasOptionsMenu(true);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        setListShown(false);
        mProvider.disconnect();
        setHasOptionsMenu(false);
        // Clearing the shared path makes the next fragment's onConnected start from the top level
        // instead of restoring this one's folder.
        AirElite.currentPath = null;
        super.onDestroy();
    }

    private void initProvider() {
        // The listener is attached before connect so that the connect callback reaches
        // providerListener. initProvider is also reused after a grid delete to restart the main
        // provider.
        mProvider.setListener(providerListener);
        mProvider.connect();
    }

    @Override
    public ListFragmentInterface<JSONObject> getResourceAdapter() {
        return this;
    }

    @Override
    public View createLoadingView(Context context) {
        return new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
    }

    @Override
    public View createObjectView(Context context, JSONObject entry, int position, View view, ViewGroup container) {
        ListEntryView listEntryView = null;
        // Reuses the recycled view when it is a ListEntryView. Otherwise a new one is built around
        // the shared listener.
        if (view == null || !(view instanceof ListEntryView)) {
            if (onFileListListener == null) {
                onFileListListener = new ListEntryView.OnFileListListener() {

                    @Override
                    public void onRefreshViewer() {
                        mAdapter.notifyDataSetChanged();
                    }
                };
            }
            listEntryView = new ListEntryView(context, entry, onFileListListener);
        } else {
            listEntryView = (ListEntryView) view;
        }
        // A recycled row keeps the last row's checkbox and image, so both are reset on every bind.
        // The checkbox is not clickable or focusable, so taps reach the row and onEntryClick.
        listEntryView.mCheckBox.setChecked(false);
        listEntryView.mCheckBox.setClickable(false);
        listEntryView.mCheckBox.setFocusable(false);
        listEntryView.mImageView.setImageDrawable(null);
        // Checkboxes are shown only in selection mode and take no space otherwise.
        if (isSelectable) {
            listEntryView.mCheckBox.setVisibility(View.VISIBLE);
        } else {
            listEntryView.mCheckBox.setVisibility(View.GONE);
        }
        try {
            listEntryView.setFileEntry(entry, position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String name = entry.optString("name");
        listEntryView.setText(name);
        String mime = entry.optString("mime");
        listEntryView.setBackgroundResource(R.drawable.list_item_background);
        // Folders get the folder icon. Image, video and audio files pass their "uri" as the
        // thumbnail source with a type icon as fallback, and every other file gets the document
        // icon.
        boolean isDirectory = entry.optBoolean("isDirectory", false);
        if (isDirectory) {
            listEntryView.setImageResource(R.drawable.folder);
        } else {
            String thumbnail = entry.optString("uri");
            if (MimeUtil.isImage(mime)) {
                listEntryView.setImageResource(thumbnail, R.drawable.image);
            } else if (MimeUtil.isVideo(mime)) {
                listEntryView.setImageResource(thumbnail, R.drawable.video);
            } else if (MimeUtil.isAudio(mime)) {
                listEntryView.setImageResource(thumbnail, R.drawable.audio);
            } else {
                listEntryView.setImageResource(R.drawable.doc);
            }
        }
        return listEntryView;
    }

    @Override
    public View createEmptyView(Context context) {
        // Shown when the folder is empty. The revert button runs onBackClick, so the user can
        // still go up without the list.
        LinearLayout emptyView = new LinearLayout(context);
        emptyView.setOrientation(LinearLayout.VERTICAL);
        final TextView tv = new TextView(context, null, android.R.attr.textViewStyle);
        tv.setText("No folders in this directory");
        emptyView.addView(tv);
        ImageButton moveToPrevious = new ImageButton(context, null, android.R.attr.imageButtonStyle);
        moveToPrevious.setImageResource(android.R.drawable.ic_menu_revert);
        emptyView.addView(moveToPrevious);
        moveToPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClick();
            }
        });
        return emptyView;
    }

    @Override
    public View createErrorView(Context context, int errorCode) {
        return null;
    }

    @Override
    public void onBackClick() {
        Log.d(TAG, "onBackClick");
        // CGI and CURSOR providers have no folder navigation here, so back always closes the
        // activity.
        if ((mProviderType == ADATAProviderType.CGI) || (mProviderType == ADATAProviderType.CURSOR)) {
            getActivity().finish();
        } else {
            // At the top level the saved path is cleared and the activity closes. Otherwise, if
            // still connected, the list is hidden until the parent's listing arrives through
            // onChangeDirectory and onList.
            if (mProvider.rootDirectory()) {
                AirElite.currentPath = null;
                getActivity().finish();
            } else {
                if(AirElite.getInstance().isConnect){
                    setListShown(false);
                    mProvider.parentDirectory();    
                }else{
                    getActivity().finish();
                }
            }
        }
    }

    @Override
    public void onRetryClick() {
        // Hides the list and requests the current folder again; the result comes back through
        // onList.
        setListShown(false);
        mProvider.list(false);
    }

    private void showProgress(String message) {
        // Only one spinner exists at a time. A call while it is showing keeps the first message.
        // It cannot be cancelled by the user, so hideProgress must close it.
        if (mProgress == null) {
            mProgress = new ProgressDialog(mContext);
            mProgress.setMessage(message);
            mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgress.setIndeterminate(true);
            mProgress.setCancelable(false);
            mProgress.show();
        }
    }

    private void hideProgress() {
        // Nulling the field lets the next showProgress create a new dialog.
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onEntryClick(JSONObject entry, View view) {
        final ListEntryView _listEntryView = (ListEntryView) view;
        Log.d(TAG, "onEntryClick");
        // In selection mode a tap toggles the entry. contains and remove compare by reference,
        // because JSONObject does not override equals.
        if (isSelectable) {
            if (_listEntryView.mCheckBox.isChecked()) {
                if (selectList.contains(entry)) {
                    selectList.remove(entry);
                    _listEntryView.mCheckBox.setChecked(false);
                    try {
                        entry.put("isSelect", false);
                        _listEntryView.setBackgroundResource(R.drawable.list_bg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (!selectList.contains(entry)) {
                    selectList.add(entry);
                    _listEntryView.mCheckBox.setChecked(true);
                    try {
                        // Besides the flag, the entry records the storage tag. Upload and download
                        // later send these same objects to the transfer pool.
                        entry.put("isSelect", true);
                        entry.put("IsExternal", mExtTAG);
                        _listEntryView.setBackgroundResource(R.drawable.list_bg_p);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            for (JSONObject jsonObj : selectList) {
                Log.d(TAG, "onEntryClick:Item:{" + jsonObj + "}");
            }
            Log.d(TAG, "onEntryClicknotifyDataSetChanged");
            // Updates the "N selected" label. The menu is then re-enabled for the new count:
            // WEBDAV and CGI use the remote rules, other types the local rules.
            spinnerAdapter.notifyDataSetChanged();
            if (mProviderType == ADATAProviderType.WEBDAV || mProviderType == ADATAProviderType.CGI) {
                setRemoteMenu(mMenu);
            } else {
                setLocalMenu(mMenu);
            }

        } else {
            String name = entry.optString("name");
            boolean isDirectory = entry.optBoolean("isDirectory", false);
            // Directories are entered by their bare name, and the list is hidden until the new
            // listing arrives.
            if (isDirectory) {
                setListShown(false);
                mProvider.changeDirectory(name);

            } else {
                String mime = entry.optString("mime");
                if (MimeUtil.isImage(mime)) {
                    // Images and audio are opened with the whole current listing, not just the
                    // tapped entry.
                    OpenFileUtility.openImage(mContext, mContent, name, mProviderType);
                } else if (MimeUtil.isAudio(mime)) {
                    OpenFileUtility.openAudio(mContext, mContent, name, mProviderType);
                } else if (MimeUtil.isVideo(mime)) {
                    // Only "video/mp4" counts as playable here. Any other video type shows the
                    // no_support_video toast.
                    if (ADATA_mineUtil.isAndroidVideo(mime)) {
                        OpenFileUtility.openVideo(mContext, entry);
                    } else {
                        Toast.makeText(mContext, getResources().getString(R.string.no_support_video), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Remote documents are read by an async task, which is kept so that onDetach
                    // can cancel it. Local documents open straight from their "uri".
                    if (mProviderType == ADATAProviderType.WEBDAV || mProviderType == ADATAProviderType.CGI) {
                        mReadTempDocTask = new OpenFileUtility.ReadTempDocTask(mContext);
                        mReadTempDocTask.execute(entry);
                    } else {
                        String uri = entry.optString("uri");
                        OpenFileUtility.openFile(mContext, uri, mime);
                    }
                }
            }
        }
    }

    private void showProgressDialog() {
        if (mProgressDialog == null) {
            // Indeterminate and cancelable, created once and then reused while the field holds it.
            mProgressDialog = ProgressDialog.show(getSherlockActivity(), "", getResources().getString(R.string.progress), true, true);
        }
    }

    /**
     * description is the picked folder and is joined directly to the file name, so it must end
     * with a slash. For example, "/Backup/" and uri "/Music/a.mp3" give "/Backup/a.mp3".
     */
    public void moveItem(String description) throws UnsupportedEncodingException {
        showProgressDialog();
        List<JSONObject> moveList = new ArrayList<JSONObject>();
        // The provider receives a copy of the list, not selectList itself, which onActivityResult
        // clears right after this call returns.
        moveList.addAll(selectList);
        for (JSONObject jsonObject : moveList) {
            try {
                String sourcePath = jsonObject.getString("uri");
                String sourceName = sourcePath.substring(sourcePath.lastIndexOf("/") + 1);
                String destinationPath = description + new String(sourceName.getBytes(), "UTF-8");
                jsonObject.put("destinationPath", destinationPath);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mProvider.move(moveList);
    }

    @SuppressLint("NewApi")
    public void selectAll(boolean _isSelectAll) {
        try {
            JSONArray data = mContent.getJSONArray("list");
            selectList.clear();
            spinnerAdapter.notifyDataSetChanged();
            for (int index = 0; index < data.length(); index++) {
                JSONObject obj = (JSONObject) data.get(index);
                obj.put("isSelect", _isSelectAll);
                obj.put("IsExternal", mExtTAG);
                if (_isSelectAll) {
                    selectList.add(obj);
                }
            }
            mAdapter.setData(new JSONList(data), false);
            setListShown(true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        spinnerAdapter.notifyDataSetChanged();
        // The menu rules follow the provider type in the activity's "ProviderBundle" extra, not
        // mProviderType. WEBDAV and CGI use the remote rules.
        int providerType = getActivity().getIntent().getBundleExtra("ProviderBundle")
                .getInt("ProviderType", ADATAProviderType.SDCARD);
        if (providerType == ADATAProviderType.WEBDAV || providerType == ADATAProviderType.CGI) {
            setRemoteMenu(mMenu);
        } else {
            setLocalMenu(mMenu);
        }
    }

    @SuppressLint("NewApi")
    private void initSpinner() {
        // The custom view is built only once per fragment. onCreateOptionsMenu installs it in the
        // action bar whenever selection mode starts.
        if (actionbarLayout == null) {
            actionbarLayout = LayoutInflater.from(getActivity()).inflate(R.layout.actionbar_spinner, null);
            spinner = (Spinner) actionbarLayout.findViewById(R.id.action_bar_spinner);
            spinnerAdapter = new ListAdapter();
            spinner.setAdapter(spinnerAdapter);
        }
    }

    String getSelectCount() {
        // For example, three entries give "3 selected". This is the spinner's closed label for
        // every position.
        int selectCount = selectList.size();
        return String.valueOf(selectCount) + " selected";
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 0, 1 and 2 match the move, download
        // and upload launches in onOptionsItemSelected.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            String description = data.getStringExtra("currentDir");
            try {
                StorageState storage = StorageStore.getInstance().getStorageList().get(mExtTAG);
                // The picked folder arrives as the "currentDir" extra. The move completes later
                // through providerListener.onMoved.
                moveItem(description);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // The download and upload helpers read selectList here, before the cleanup below
            // empties it.
            WiFiWithUSBDownload(data);
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            WiFiWithUSBUpload(data);
        }
        Log.d(TAG, "Leave onActivityResult");
        // This runs for every result, cancelled ones included. Selection mode ends, flags are
        // cleared before the list is emptied, the menu is rebuilt, and the provider reconnects so
        // that onConnected relists the saved path and onList closes the "Wait" spinner.
        isSelectable = false;
        initSelectList();
        selectList.clear();
        spinnerAdapter.notifyDataSetChanged();
        getActivity().getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
        showProgress("Wait");
        mProvider.connect();
    }

    /**
     * Queues one download per selected entry in the AirEliteLocal pool. Each entry's target is the
     * picked folder plus its name, for example "/Download/" and "a.jpg" give "/Download/a.jpg".
     */
    private void WiFiWithUSBDownload(Intent data) {
        List<JSONObject> downloadList = selectList;
        for (JSONObject obj : downloadList) {
            String des = data.getStringExtra("currentDir");
            String name = obj.optString("name");
            try {
                des = des + new String(name.getBytes(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                obj.put("name", name);
                obj.put("thumb", obj.optString("thumbnailPath"));
                obj.put("des", des);
                obj.put("mime", obj.optString("mime"));
                obj.put("isUpload", false);
                obj.put("mode", MainDevicePicker.getInstance().getMainDevice());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Tasks are keyed by file name. An existing task with this name is removed from the
            // pool before fetch queues the new one.
            if (AirEliteLocal.getInstance().getTask(name) != null) {
                try {
                    AirEliteLocal.getInstance().getTaskPool().remove(name);
                } catch (ConcurrentModificationException e) {
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "WiFi_DL:{" + obj.toString() + "}");
            AirEliteLocal.getInstance().fetch(name, obj, false);
        }
    }

    /**
     * Queues one upload per selected entry, built like the download but with isUpload true.
     */
    private void WiFiWithUSBUpload(Intent data) {
        List<JSONObject> uploadList = selectList;
        for (JSONObject obj : uploadList) {
            String des = data.getStringExtra("currentDir");
            String name = obj.optString("name");
            try {
                des = des + new String(name.getBytes(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                // On Lollipop and later, when a storage-access SD path is known, the first SD-card
                // storage found rewrites both the source uri and the destination with its root
                // path. That root is also stored as "des_comm_path". The loop stops at the first
                // match.
                if (isLollipop) {
                    for (String key : StorageStore.getInstance().getStorageList().keySet()) {
                        StorageState storageState = StorageStore.getInstance().getStorageList().get(key);
                        if (extSD.getExtSDSAFPath() != null
                                && storageState.getStorageType() == StorageType.isSDCard) {
                            String orgin = obj.getString("uri");
                            String destination = extSD.getSAFExtSDPath(orgin, storageState.getStoragePath());
                            des = extSD.getSAFExtSDPath(des, storageState.getStoragePath());
                            obj.put("des_comm_path", storageState.getStoragePath());
                            obj.put("uri", destination);
                            break;
                        }
                    }
                }

                obj.put("name", name);
                obj.put("thumb", obj.optString("thumbnailPath"));
                obj.put("des", des);
                obj.put("mime", obj.optString("mime"));
                obj.put("isUpload", true);
                obj.put("mode", MainDevicePicker.getInstance().getMainDevice());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (AirEliteLocal.getInstance().getTask(name) != null) {
                try {
                    AirEliteLocal.getInstance().getTaskPool().remove(name);
                } catch (ConcurrentModificationException e) {
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "WiFi_UL:{" + obj.toString() + "}");
            AirEliteLocal.getInstance().fetch(name, obj, false);
        }
    }

    @Override
    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {
        // The menu saved here is the one later re-enabled by entry clicks and select-all.
        super.onCreateOptionsMenu(menu, inflater);
        mMenu = menu;
        getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(true);
        // SDCARD and WEBDAV use the list menus; the other types use the grid menus below.
        if (mProviderType == ADATAProviderType.SDCARD || mProviderType == ADATAProviderType.WEBDAV) {
            if (isSelectable) {
                // The menu is rebuilt each time selection mode starts, so the selection begins
                // empty. The action bar swaps its title for the spinner view.
                selectList.clear();
                spinnerAdapter.notifyDataSetChanged();
                getSherlockActivity().getSupportActionBar().setCustomView(actionbarLayout);
                getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
                getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(false);
                int providerType = getActivity().getIntent().getBundleExtra("ProviderBundle")
                        .getInt("ProviderType", ADATAProviderType.SDCARD);
                // The remote or local select menu is chosen by the type in the activity's
                // "ProviderBundle", with SDCARD as default. The items are then disabled until
                // something is selected.
                if (providerType == ADATAProviderType.WEBDAV) {
                    getSherlockActivity().getSupportMenuInflater().inflate(R.menu.menu_remote_select_operations, menu);
                    setRemoteMenu(menu);
                } else {
                    getSherlockActivity().getSupportMenuInflater().inflate(R.menu.menu_local_select_operations, menu);
                    setLocalMenu(menu);
                }
            } else {
                getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
                getSherlockActivity().getSupportMenuInflater().inflate(R.menu.menu_file_operations, menu);
                MenuItem searchItem = menu.findItem(R.id.search);
                searchView = (SearchView) searchItem.getActionView();
                searchView.setOnSearchClickListener(new View.OnClickListener() {

                    @SuppressLint("NewApi")
                    @Override
                    public void onClick(View v) {
                    }
                });
                // Submitting a non-empty query searches and closes the keyboard; an empty submit
                // is left to the widget. Every text change also searches, including a cleared box.
                // Results arrive through onSearchResult.
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        boolean issubmit = false;
                        if (query.length() != 0) {
                            mProvider.search(query);
                            searchView.clearFocus();
                            issubmit = true;
                        }
                        return issubmit;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        mProvider.search(newText);
                        return true;
                    }
                });
            }
        } else {
            if (isSelectable) {
                selectList.clear();
                spinnerAdapter.notifyDataSetChanged();
                getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
                getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(false);
                getSherlockActivity().getSupportActionBar().setCustomView(actionbarLayout);
                // For grid menus the default type is CURSOR. Only CGI gets the remote grid menu,
                // with delete and download.
                int providerType = getActivity().getIntent().getBundleExtra("ProviderBundle")
                        .getInt("ProviderType", ADATAProviderType.CURSOR);
                if (providerType == ADATAProviderType.CGI) {
                    getSherlockActivity().getSupportMenuInflater().inflate(R.menu.menu_remote_grid_select, menu);
                    setRemoteGridMenu(menu);
                } else {
                    getSherlockActivity().getSupportMenuInflater().inflate(R.menu.menu_local_grid_select, menu);
                    setLocalGridMenu(menu);
                }
            } else {
                getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
                getSherlockActivity().getSupportMenuInflater().inflate(R.menu.menu_grid_operations, menu);
            }
        }
    }

    private void setRemoteGridMenu(com.actionbarsherlock.view.Menu menu) {
        // Delete and download start disabled and are enabled once at least one entry is selected.
        MenuItem deleteMenu = menu.findItem(R.id.grid_delete);
        deleteMenu.setEnabled(false);
        MenuItem downloadMenu = menu.findItem(R.id.grid_download);
        downloadMenu.setEnabled(false);
        if (selectList.size() >= 1) {
            deleteMenu.setEnabled(true);
            downloadMenu.setEnabled(true);
        }
    }

    private void setLocalGridMenu(com.actionbarsherlock.view.Menu menu) {
        // The same rule as the remote grid menu, with upload in place of download.
        MenuItem deleteMenu = menu.findItem(R.id.grid_delete);
        deleteMenu.setEnabled(false);
        MenuItem uploadMenu = menu.findItem(R.id.grid_upload);
        uploadMenu.setEnabled(false);
        if (selectList.size() >= 1) {
            deleteMenu.setEnabled(true);
            uploadMenu.setEnabled(true);
        }
    }

    private void setRemoteMenu(Menu menu) {
        // WEBDAV, and SDCARD on an external provider, use the list items. Rename needs exactly one
        // entry; delete, download and move need at least one. With zero, all four stay disabled.
        if (mProviderType == ADATAProviderType.WEBDAV || (mProviderType == ADATAProviderType.SDCARD && mLocalType.equals("IsExternalProvider"))) {
            Log.d(TAG, "SetRemoteMenu");
            MenuItem deleteMenu = menu.findItem(R.id.delete);
            deleteMenu.setEnabled(false);
            MenuItem downloadMenu = menu.findItem(R.id.download);
            downloadMenu.setEnabled(false);
            MenuItem moveMenu = menu.findItem(R.id.move);
            moveMenu.setEnabled(false);
            MenuItem renameMenu = menu.findItem(R.id.rename);
            renameMenu.setEnabled(false);
            if (selectList.size() == 1) {
                renameMenu.setEnabled(true);
                deleteMenu.setEnabled(true);
                downloadMenu.setEnabled(true);
                moveMenu.setEnabled(true);
            } else if (selectList.size() > 1) {
                renameMenu.setEnabled(false);
                deleteMenu.setEnabled(true);
                downloadMenu.setEnabled(true);
                moveMenu.setEnabled(true);
            }
        }else{
            // Other types use the grid items, which are enabled with one or more selected entries.
            MenuItem deleteMenu = menu.findItem(R.id.grid_delete);
            MenuItem downloadMenu = menu.findItem(R.id.grid_download);
            if (selectList.size() >= 1) {
                deleteMenu.setEnabled(true);
                downloadMenu.setEnabled(true);
            } else {
                deleteMenu.setEnabled(false);
                downloadMenu.setEnabled(false);
            }
        }
    }

    private void setLocalMenu(Menu menu) {
        // For SDCARD the list items follow the same counts as the remote menu, with upload in
        // place of download. For example, two selected enable delete, upload and move but not
        // rename.
        if (mProviderType == ADATAProviderType.SDCARD) {
            MenuItem deleteMenu = menu.findItem(R.id.delete);
            deleteMenu.setEnabled(false);
            MenuItem uploadMenu = menu.findItem(R.id.upload);
            uploadMenu.setEnabled(false);
            MenuItem moveMenu = menu.findItem(R.id.move);
            moveMenu.setEnabled(false);
            MenuItem renameMenu = menu.findItem(R.id.rename);
            renameMenu.setEnabled(false);
            if (selectList.size() == 1) {
                renameMenu.setEnabled(true);
                deleteMenu.setEnabled(true);
                uploadMenu.setEnabled(true);
                moveMenu.setEnabled(true);
            } else if (selectList.size() > 1) {
                renameMenu.setEnabled(false);
                deleteMenu.setEnabled(true);
                uploadMenu.setEnabled(true);
                moveMenu.setEnabled(true);
            }
        } else {
            MenuItem deleteMenu = menu.findItem(R.id.grid_delete);
            MenuItem uploadMenu = menu.findItem(R.id.grid_upload);
            if (selectList.size() >= 1) {
                deleteMenu.setEnabled(true);
                uploadMenu.setEnabled(true);
            } else {
                deleteMenu.setEnabled(false);
                uploadMenu.setEnabled(false);
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        // Every action waits for isListShown, so nothing runs against a folder that is still
        // loading. Sort and new folder break out to the superclass; the other handled items return
        // true.
        switch (item.getItemId()) {
        case R.id.sort:
            Log.d(TAG, "Enter:sort");
            if (isListShown)
                DialogFactory.sortDialog(mContext, onSortFuncClickListener);
            break;
        case R.id.select:
            if (isListShown) {
                // Entering selection mode rebuilds the menu through invalidatePanelMenu, clears
                // old flags and redraws the rows so the checkboxes appear.
                isSelectable = true;
                getActivity().getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
                initSelectList();
                mAdapter.notifyDataSetChanged();
                selectList.clear();
                spinnerAdapter.notifyDataSetChanged();
            }
            break;
        case R.id.grid_select:
            if (isListShown) {
                isSelectable = true;
                getActivity().getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
                // The grid variant asks the provider for a new listing instead of only redrawing.
                mProvider.list(true);
                mAdapter.notifyDataSetChanged();
                selectList.clear();
                spinnerAdapter.notifyDataSetChanged();
            }
            return true;
        case android.R.id.home:
            Log.d(TAG, "GoHome~~");
            // In selection mode Home only leaves that mode and relists. Otherwise the superclass
            // handles it.
            if (isSelectable) {
                isSelectable = false;
                getActivity().getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
                mProvider.list(true);
                initSelectList();
                mAdapter.notifyDataSetChanged();
                selectList.clear();
                spinnerAdapter.notifyDataSetChanged();
                return true;
            } else {
                return super.onOptionsItemSelected(item);
            }
        case R.id.cancel:
        case R.id.grid_cancel:
            if (isListShown) {
                isSelectable = false;
                getActivity().getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
                initSelectList();
                mAdapter.notifyDataSetChanged();
                mProvider.list(true);
                selectList.clear();
                spinnerAdapter.notifyDataSetChanged();
            }
            return true;
        case R.id.delete:
            // After confirmation the delete runs through onDelete, and its completion arrives
            // through providerListener.onDeleted.
            if (isListShown)
                DialogFactory.deleteDialog(mContext, onDeleteFuncClickListener);
            return true;
        // Here for GridView DeleteMenu
        case R.id.grid_delete:
            if (isListShown){
               DialogFactory.deleteDialog(getActivity(), new OnDeleteFuncClickListener() {
                @Override 
                public void deleteItems() {
                    if(selectList.size() > 0){
                        Log.i("Delete", "Listener");
                        // A separate provider is built for the delete. CGI uses WebDAV with the
                        // remote info; other types use the external or SD provider, following the
                        // local main device.
                        if(FileListFragement.this.getArguments().getInt("ProviderType", ADATAProviderType.CURSOR) == ADATAProviderType.CGI){
                            deleteProvider = new ADATAWebDavProvider();
                            deleteProvider.setInfo(ProviderFactory.getInstance().getRemoteInfo());
                        }else{
                            if(MainDevicePicker.getInstance().getLocalMainDevice().equals("IsExternalProvider")){
                                deleteProvider = new ADATAExternalProvider(getActivity());
                                deleteProvider.setInfo(ProviderFactory.getInstance().getExternalInfo(getActivity(),MenuDrawerInstance.getInstance().getSelectedMenuDrawer().getItemName()));
                            }else{
                                deleteProvider = new ADATASDProvider(getActivity());
                                deleteProvider.setInfo(ProviderFactory.getInstance().getLocalInfo());
                            }
                        }
                        // The "Wait" spinner stays open until listener.onDeleted restarts the main
                        // provider and its listing reaches onList, or until listener.onError
                        // closes it. The delete itself is sent from listener.onConnected.
                        showProgress("Wait");
                        deleteProvider.setListener(listener);
                        deleteProvider.connect();
                    }
                }
            }); 
        }
            return true;
        case R.id.download:
        case R.id.grid_download:
            if (isListShown) {
                // Downloads always pick a folder on the SD-card provider. The result returns with
                // request code 1.
                Intent _intent = new Intent(getActivity(), ChooseFolderActivity.class);
                Bundle _bundle = new Bundle();
                _bundle.putInt("ProviderType", ADATAProviderType.SDCARD);
                _bundle.putString("IsLocalProvider", "IsSdProvider");
                _bundle.putString("State", getResources().getString(R.string.download));
                _intent.putExtra("ProviderBundle", _bundle);
                startActivityForResult(_intent, 1);
            }
            return true;
        case R.id.upload:
        case R.id.grid_upload:
            if (isListShown) {
                Intent _intent = new Intent(getActivity(), ChooseFolderActivity.class);
                Bundle _bundle = new Bundle();
                // Uploads go to a CURSOR picker carrying the local type and storage tag when the
                // main device is external, and to a WEBDAV picker otherwise. The result returns
                // with request code 2.
                if(MainDevicePicker.getInstance().getMainDevice().equals("IsExternalProvider")){
                    _bundle.putInt("ProviderType", ADATAProviderType.CURSOR);
                    _bundle.putString("IsLocalProvider",mLocalType);
                    _bundle.putString("IsExternal",mExtTAG);
                }else{
                    _bundle.putInt("ProviderType", ADATAProviderType.WEBDAV);   
                }
                _bundle.putString("State", getResources().getString(R.string.upload));
                _intent.putExtra("ProviderBundle", _bundle);
                startActivityForResult(_intent, 2);
            }
            return true;
        case R.id.move:
            if (isListShown) {
                Intent _intent = new Intent(getActivity(), ChooseFolderActivity.class);
                // Move reuses the activity's own provider bundle with this fragment's type, local
                // type and tag. The picker therefore browses the same storage, and the result
                // returns with request code 0.
                Bundle _bundle = getActivity().getIntent().getBundleExtra("ProviderBundle");
                _bundle.putInt("ProviderType", mProviderType);
                _bundle.putString("IsLocalProvider",mLocalType);
                _bundle.putString("IsExternal",mExtTAG);
                _intent.putExtra("ProviderBundle", _bundle);
                startActivityForResult(_intent, 0);
            }
            return true;
        case R.id.rename:
            if (isListShown)
                if (selectList.size() == 1) {
                    Log.d(TAG, "Raname:" + String.valueOf(selectList.get(0)));
                    DialogFactory.renameDialog(mContext, onRenameFuncClickListener, selectList.get(0));
                }
            return true;
        case R.id.new_folder:
            if (isListShown)
                DialogFactory.mkdirDialog(mContext, onMkdirFuncClickListener);
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void initSelectList() {
        // Clears only the "isSelect" flags on the selected objects and leaves the list itself
        // intact. Callers empty selectList afterwards.
        for (JSONObject jsonObject : selectList) {
            try {
                jsonObject.putOpt("isSelect", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Listener of the temporary provider used for grid delete; only connect, delete and error are
     * acted on.
     */
    ADATAProviderListener listener = new ADATAProviderListener() {

        @Override
        public void onConnected() {
            Log.i("Delete", "onConnected");
            StorageState storage = StorageStore.getInstance().getStorageList().get(mExtTAG);
            // The delete starts as soon as the temporary provider connects, so the connect in
            // onOptionsItemSelected is its only trigger.
            deleteProvider.delete(selectList);
        }

        @Override
        public void onDisconnected() {
        }

        @SuppressLint("NewApi")
        @Override
        public void onDeleted() {
            Log.i("Delete", "onDeleted");
            // After the delete, selection mode ends and the main provider is disconnected and
            // restarted by initProvider. Its onConnected relists the saved path, and onList closes
            // the "Wait" spinner.
            isSelectable = false;
            selectList.clear();
            spinnerAdapter.notifyDataSetChanged();
            getActivity().getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
            mProvider.disconnect();
            initProvider();
            deleteProvider.setListener(null);
            // Dropping the temporary provider makes onDelete use mProvider again.
            deleteProvider = null;
        }

        @Override
        public void onList(JSONObject content, boolean hasMore) {
        }

        @Override
        public void onError(String szMsg) {
            Log.i("Delete", "onError");
            // A failed connect or delete closes the "Wait" spinner and drops the temporary
            // provider, so the selection stays and the next delete starts afresh.
            hideProgress();
            deleteProvider.setListener(null);
            deleteProvider = null;
        }

        @Override
        public void onChangeDirectory(String currentDirectory) {
        }

        @Override
        public void onMoved() {
        }

        @Override
        public void onDirectoryCreated() {
        }

        @Override
        public void onSorted(JSONObject content, boolean hasMore) {
        }

        @Override
        public void onSearchResult(JSONObject content, boolean hasMore) {
        }

    };

    private void onMkdirFolder(String fileName) {
        // The argument is the JSON string built by onMkdirFuncClickListener, not a bare folder
        // name. Completion arrives through providerListener.onDirectoryCreated.
        Log.d(TAG, "Enter Create FolderFileName:" + fileName);
        mProvider.createDirectory(fileName);
    }

    private void onDelete() {
        Log.d(TAG, "Enter Delete Folder");
        // Normally deletes through the main provider behind the progress dialog. If a grid delete
        // has a temporary provider, that provider is used instead.
        if(deleteProvider == null){
            showProgressDialog();
            mProvider.delete(selectList);    
        }else{
            deleteProvider.delete(selectList);
        }
    }

    private void onRename(String newName) {
        // Each destination keeps the source's parent path and swaps in the new name. For example,
        // "/Music/a.mp3" with "b.mp3" gives "/Music/b.mp3". The provider's move performs the
        // rename, and the result arrives through onMoved.
        showProgressDialog();
        for (JSONObject jsonObject : selectList) {
            String sourcePath = jsonObject.optString("uri");
            String destinationPath = null;
            try {
                destinationPath = sourcePath.substring(0, sourcePath.lastIndexOf("/") + 1) + new String(newName.getBytes(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                jsonObject.put("destinationPath", destinationPath);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mProvider.move(selectList);

    }

    OnSortFuncClickListener onSortFuncClickListener = new OnSortFuncClickListener() {

        @Override
        public void soryByDate() {
            // Nothing is sorted before the first listing. Without a media type the provider sorts
            // and returns the result through onSorted. With one, the adapter sorts by entry 1 of
            // the sort_function array for date, or entry 0 for name.
            if (mContent != null) {
                if(mediaType == null){
                    mProvider.sort(new FileDateComparator());
                }else{
                    String sortMethod[] = getResources().getStringArray(R.array.sort_function);
                    mAdapter.sort(sortMethod[1]);
                }
            }
        }

        @Override
        public void soryByAToZ() {
            if (mContent != null) {
                if(mediaType == null){
                    mProvider.sort(new FileNameComparator());
                }else{
                    String sortMethod[] = getResources().getStringArray(R.array.sort_function);
                    mAdapter.sort(sortMethod[0]);
                }
            }
        }
    };

    OnDeleteFuncClickListener onDeleteFuncClickListener = new OnDeleteFuncClickListener() {

        @Override
        public void deleteItems() {
            Log.d(TAG, "DeleteFile");
            onDelete();
        }
    };

    OnMkdirFuncClickListener onMkdirFuncClickListener = new OnMkdirFuncClickListener() {

        @Override
        public void createDirectory(String newName) {
            Log.d(TAG, "NewCreateDirectory:" + newName);
            // The new folder is sent as a JSON string holding the storage tag and name. For
            // example, name "Photos" yields the keys "new name tag" and "new name".
            if (mContent != null) {
                JSONObject ext = new JSONObject();
                try {
                    ext.put("new name tag",mExtTAG);
                    ext.put("new name", newName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                onMkdirFolder(ext.toString());
            }
        }
    };

    OnRenameFuncClickListener onRenameFuncClickListener = new OnRenameFuncClickListener() {

        @Override
        public void rename(String newName) {
            Log.d(TAG, "Rename:" + newName);
            // Renames only after a listing exists, since the selection comes from it.
            if (mContent != null) {
                onRename(newName);
            }
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        Log.i("FLFragment", "Detach");
        // Stops a remote document read that is still running, so it does not finish after the
        // fragment is detached.
        if (mReadTempDocTask != null) {
            mReadTempDocTask.cancel(true);
        }
    }

    @SuppressLint("NewApi")
    private static class ADATA_mineUtil extends MimeUtil {
        /**
         * A null type is not video. Only "video/mp4", in any letter case, returns true, and other
         * types are logged.
         */
        public static boolean isAndroidVideo(String mimeType) {
            boolean isVideo = false;
            if (mimeType != null) {
                if (mimeType.equalsIgnoreCase("video/mp4")) {
                    isVideo = true;
                } else {
                    LogUtil.d("Non-Android " + mimeType);
                }
            }
            return isVideo;
        }
    };

    /**
     * Adapter of the selection spinner. The closed view always shows the selection count, and the
     * drop-down offers unselect and select all.
     */
    private class ListAdapter extends BaseAdapter implements SpinnerAdapter {

        private ListAdapter() {
            // The constructor appends both labels each time it runs; initSpinner builds the
            // adapter once.
            if (spinnerDownList == null) {
                spinnerDownList = new ArrayList<String>();
            }
            spinnerDownList.add(getResources().getString(R.string.unselect));
            spinnerDownList.add(getResources().getString(R.string.select_all));
        }

        @Override
        public int getCount() {
            return spinnerDownList.size();
        }

        @Override
        public Object getItem(int position) {
            return spinnerDownList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The same count label is shown for every position, so the closed spinner never shows
            // the chosen item's text.
            TextView txt = new TextView(getActivity());
            txt.setTextAppearance(getActivity(), android.R.style.TextAppearance_Large);
            txt.setText(getSelectCount());
            return txt;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;
            View v = convertView;
            // A recycled row reuses the holder stored in its tag, so the text view lookup runs
            // only once per row.
            if (v == null) {
                v = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.spinner_drop_down_item,
                        parent, false);
                holder = new ViewHolder();
                holder.textItem = (TextView) v.findViewById(R.id.selectItem);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            int itemCount = mContent.optJSONArray("list").length();
            holder.textItem.setText((String) getItem(position));

            // The click goes on the text view and is set again on each bind. It finds the action
            // by checking whether the label contains the unselect or select-all resource string,
            // then runs selectAll with the matching flag.
            holder.textItem.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String itemText = ((TextView) v).getText().toString();
                    if (itemText.contains(getResources().getString(R.string.unselect))) {
                        selectAll(false);
                        selectList.clear();
                        spinnerAdapter.notifyDataSetChanged();
                    } else if (itemText.contains(getResources().getString(R.string.select_all))) {
                        selectAll(true);
                        spinnerAdapter.notifyDataSetChanged();
                    }
                }
            });
            return v;
        }
    }

    /**
     * Caches the drop-down row's text view in the row's tag.
     */
    public class ViewHolder {
        public TextView textItem;
    }

}
