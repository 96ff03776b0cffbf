/*
 * Lists only folders so the user can pick a destination, working through a storage provider chosen
 * from the fragment arguments. For WebDAV or SD-card types a provider is built at once. For any
 * other type, a list of storage roots is shown first and the move button stays disabled until a
 * root is tapped, which builds the matching provider. Each provider is driven by the listener from
 * initProvider: connect, then optionally change to the "Dir" argument, then list, with each
 * listing filtered to folders and handed to the adapter. Tapping a folder descends; back ascends
 * until the root, where the activity is closed.
 */
package com.alderix.otg.ui.choosefolder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alderix.otg.ADATAProvider.ADATAExternalProvider;
import com.alderix.otg.ADATAProvider.ADATASDProvider;
import com.alderix.otg.ProviderFactory;
import com.alderix.otg.R;
import com.alderix.otg.storage.StorageState;
import com.alderix.otg.storage.StorageStore;
import com.alderix.otg.storage.StorageType;
import com.alderix.otg.ui.list.BaseListFragment;
import com.alderix.otg.ui.list.ListFragmentInterface;
import com.alderix.otg.utils.ext.client.provider.ADATAProviderInterface;
import com.alderix.otg.utils.ext.client.provider.ADATAProviderListener;
import com.alderix.otg.utils.ext.client.provider.ADATAProviderType;
import com.alderix.otg.utils.ext.client.provider.ADATAWebDavProvider;
import com.alderix.otg.utils.jsonutils.JSONList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;

public class ChooseFolderFragement extends BaseListFragment<JSONObject> implements ListFragmentInterface<JSONObject> {

    /**
     * Null while the storage-root list is shown; set by createProvider either in onActivityCreated
     * or when a root is tapped.
     */
    private ADATAProviderInterface mProvider;
    /**
     * The last listing received; getDirectoryPath reads "currentDir" from it.
     */
    private JSONObject mContent;
    private static final String TAG = "ChooseFolderFragement";
    String currentWorkingPath = "";
    /**
     * Looked up from the activity's layout, so it exists only after the activity has set its
     * content view.
     */
    Button movbtn;
	
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	Log.d(TAG, "onCreate");
    }

    /**
     * The listener is installed before connect() is called, so the callbacks that follow the
     * connection have a receiver.
     */
    private void initProvider() {
        mProvider.setListener(new ADATAProviderListener() {
            @Override
            public void onConnected() {
                String dir = getArguments().getString("Dir");
                // Without a "Dir" argument, the provider's starting directory is listed directly.
                // Otherwise the listing is triggered from onChangeDirectory once the change
                // completes.
                if (dir == null) {
                    mProvider.list(false);
                } else {
                    mProvider.changeDirectory(dir);
                }
            }

            @Override
            public void onDisconnected() {
            }

            @Override
            public void onChangeDirectory(String currentWorkingDirectory) {
                currentWorkingPath = currentWorkingDirectory;
                mProvider.list(false);
            }

            @Override
            public void onList(JSONObject json, boolean listEnd) {
                mContent = json;
		JSONArray folderList = new JSONArray();
		Log.d(TAG, "JSON:{" + json.toString() + "}");
		// A listing without a "list" array yields an empty folder array rather than failing.
		JSONArray list = mContent.optJSONArray("list");
		if(list != null) {
		    for(int i=0;i<list.length();i++) {
			JSONObject item = list.optJSONObject(i);
			// Files are dropped here; for example, a listing of three files and two folders gives
			// a two-row list.
			if(item.optBoolean("isDirectory")) {
			    folderList.put(item);	
			}
		    }
		}
		Log.d(TAG, "onList");
                // isRoot defaults to false when the listing does not carry it.
                boolean isRoot = mContent.optBoolean("isRoot", false);
                mAdapter.setData(new JSONList(folderList), isRoot);
                setListShown(true);
            }

            @Override
            public void onMoved() {
            }

            @Override
            public void onError(String message) {
            }

            @Override
            public void onDirectoryCreated() {
            }

            @Override
            public void onDeleted() {
            }

            @Override
            public void onSearchResult(JSONObject json, boolean listEnd) {
            }

            @Override
            public void onSorted(JSONObject json, boolean listEnd) {
                // Unlike onList, this hands every entry, files included, to the adapter
                // unfiltered. A missing "list" throws and leaves the previous data on screen.
                mContent = json;
                try {
                    JSONArray list = mContent.getJSONArray("list");
                    boolean isRoot = mContent.optBoolean("isRoot", false);
                    mAdapter.setData(new JSONList(list), isRoot);
                    setListShown(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
        mProvider.connect();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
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
    public View createObjectView(Context context, JSONObject entry, int position,
                                 View convertView, ViewGroup parent) {
        ChooseEntryView view;
        // Recycled rows are reused only when they are ChooseEntryView; any other view is replaced.
        if (convertView != null && convertView instanceof ChooseEntryView) {
            view = (ChooseEntryView) convertView;
        } else {
            view = new ChooseEntryView(context);
        }
        view.setBackgroundResource(R.drawable.list_item_background);
	boolean isDirectory = entry.optBoolean("isDirectory", false);
	// Rows are only ever set visible here, never hidden.
	if(isDirectory) view.setVisibility(View.VISIBLE);
	Log.d(TAG, "entery:"+entry);
	try {
	    view.setFileEntry(entry);
	} catch (JSONException e) {
            e.printStackTrace();
        }
	Log.d(TAG, "createObjectView");
	return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
	Bundle bundle = getArguments();
	// A missing "ProviderType" is treated as SDCARD, so a provider is built immediately.
	int providerType = bundle.getInt("ProviderType", ADATAProviderType.SDCARD);
	String mLocalType = bundle.getString("IsLocalProvider");
	String mExtTAG = bundle.getString("IsExternal");
	movbtn = (Button)getActivity().findViewById(R.id.btn_move);
	// 4: WebDAV provider, 3: SD provider; anything else shows the storage list
	if(providerType == ADATAProviderType.WEBDAV || providerType == ADATAProviderType.SDCARD)
            createProvider(providerType, mLocalType, mExtTAG);
	else {
	    // The move button is disabled while the storage-root list is shown, since no directory is
	    // chosen yet; onEntryClick enables it again.
	    setBtnHideStatus(false);
	    createExternalProvider();
	 }
	Log.d(TAG, "onActivityCreated");
    }

    private void createProvider(int providerType, String localType, String extTAG) {
	if (providerType == ADATAProviderType.WEBDAV) {
            mProvider = new ADATAWebDavProvider();
            mProvider.setInfo(ProviderFactory.getInstance().getRemoteInfo());
        } else {
	    // A tag that is not a key in the storage list falls through to the SD provider.
	    StorageState storage = StorageStore.getInstance().getStorageList().get(extTAG);
	    if(storage==null) {
	    	Log.d(TAG, "SD");
	    	mProvider = new ADATASDProvider(getActivity());
	    	mProvider.setInfo(ProviderFactory.getInstance().getLocalInfo());
	    	initProvider();
	    	// Returning here calls initProvider exactly once and keeps the branch below from
	    	// reading the null storage.
	    	return;
	    }
	    // The "storage tag is none" tag, which marks the primary storage row, or an SD-root
	    // storage uses the SD provider. Any other tag gets an external provider configured for
	    // that tag.
	    if(extTAG.equals("storage tag is none") || storage.getStorageType()==StorageType.isSDRoot) {
		Log.d(TAG, "SD");
		mProvider = new ADATASDProvider(getActivity());
	    	mProvider.setInfo(ProviderFactory.getInstance().getLocalInfo());
	    } else {
		Log.d(TAG, "External:"+extTAG);
		mProvider = new ADATAExternalProvider(getActivity());
	    	mProvider.setInfo(ProviderFactory.getInstance().getExternalInfo(getActivity(), extTAG));
	    }
	}
	initProvider();
    }

    private void createExternalProvider() {
	JSONArray list = new JSONArray();	
	// The primary storage row carries the "storage tag is none" tag, so tapping it selects the SD
	// provider in createProvider.
	list.put(buildExternal(Environment.getExternalStorageDirectory().getAbsolutePath(), "storage tag is none"));
	Set< String > keys = StorageStore.getInstance().getStorageList().keySet();
	for(String tag: keys) {
	    StorageState storage = StorageStore.getInstance().getSpecificStorage(tag);
	    // Storages of type none, not scanned, or marked as SD root are left out. Each remaining
	    // storage uses its path as both the row's uri and its tag.
	    if(storage.getStorageType() != StorageType.none && storage.isScan() && !storage.isSDRoot())
		list.put(buildExternal(storage.getStoragePath(), storage.getStoragePath()));
	}
	// The root list is passed as not-root (false).
	mAdapter.setData(new JSONList(list), false);
	setListShown(true);
    }

    private JSONObject buildExternal(String uri, String tag) {
	JSONObject build = new JSONObject();
	try {
	        build.put("uri", uri);
	        build.put("isDirectory", true);
                // The display name is the text after the last slash: "/mnt/usb1" gives "usb1", and
                // a path ending in "/" gives an empty name.
                build.put("name", uri.substring(uri.lastIndexOf("/") + 1, uri.length()));
                build.put("isExternal", true);
		build.put("isExternal_tag", tag);
	} catch (JSONException e) {
	  	e.printStackTrace();
	}
	
	return build;
    }

    private void setBtnHideStatus(boolean status) {
	// This enables or disables the move button; it never changes its visibility.
	movbtn.setEnabled(status);
    }

    @Override
    public View createEmptyView(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView tv = new TextView(context, null, android.R.attr.textViewStyle);
        tv.setText("No folders in this directory");
        layout.addView(tv);

        ImageButton btn = new ImageButton(context, null, android.R.attr.imageButtonStyle);
        btn.setImageResource(android.R.drawable.ic_menu_revert);
        layout.addView(btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The empty view's button goes up one level, just like the back key.
                onBackClick();
            }
        });
	Log.d(TAG, "createEmptyView");
        return layout;
    }

    @Override
    public View createErrorView(Context context, int ErrorCode) {
        return null;
    }

    @Override
    public void onBackClick() {
        // With no provider, as on the storage-root list, back closes the activity.
        if (mProvider == null) {
            getActivity().finish();
        } else {
            if (mProvider.rootDirectory()) {
                getActivity().finish();
            } else {
                // The list stays hidden until the next onList or onSorted callback shows it again.
                setListShown(false);
                mProvider.parentDirectory();
            }
	Log.d(TAG, "onBackClick");    
	}
    }

    @Override
    public void onRetryClick() {
        // This needs a provider; it re-requests the current directory's listing.
        setListShown(false);
        mProvider.list(false);
	Log.d(TAG, "onRetryClick");
    }

    @Override
    public void onEntryClick(JSONObject entry, View entryView) {
        // Only storage-root rows carry "isExternal"; tapping one builds the provider for that root
        // instead of navigating.
        boolean external = entry.optBoolean("isExternal", false);
        if (external) {
	    Bundle bundle = getArguments();
	    int providerType = bundle.getInt("ProviderType", ADATAProviderType.SDCARD);
	    String mLocalType = bundle.getString("IsLocalProvider", "IsSdProvider");
	    String mExtTAG = entry.optString("isExternal_tag", "storage tag is none");
            // Root rows appear only when the argument type is neither WEBDAV nor SDCARD, so
            // createProvider takes its storage-tag branch here.
            createProvider(providerType, mLocalType, mExtTAG);
	    setBtnHideStatus(true);
            setListShown(false);
        } else {
	    String name = null;
            try {
                name = entry.getString("name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            boolean isDirectory = entry.optBoolean("isDirectory", false);
            if (isDirectory) {
                setListShown(false);
                // Only the entry's name is passed, not a full path; the list reappears when the
                // resulting listing arrives.
                mProvider.changeDirectory(name);
            }
	}
	Log.d(TAG, "onEntryClick");
    }

    /**
     * Returns the "currentDir" of the last listing, or "" when nothing has been listed or the
     * field is absent.
     */
    public String getDirectoryPath() {
	String s = "";
    	if(mContent != null)
	    s = mContent.optString("currentDir");
	else
	    Log.e(TAG, "mContent is null");
    	return s;	
    }    
}
