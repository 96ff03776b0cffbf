/*
 * Gives file operations on an external SD card or USB volume, whose root is the "root" of the
 * first entry in the provider info's "list" array. _connect builds a flattened info object from
 * that root and hands it to the superclass before connecting. _list returns null until a root has
 * been found. Create, move and delete each choose between Storage Access Framework calls through
 * SAFSDAbsoluteProvider, when the request's storage key names an SD-card storage in StorageStore,
 * and plain java.io.File calls otherwise. Changes are then reported to StorageStore's mime queries
 * and media database.
 */
package com.alderix.otg.ADATAProvider;

import android.content.Context;
import android.util.Log;

import com.alderix.otg.aboveLollipop.SAFSDAbsoluteProvider;
import com.alderix.otg.storage.StorageState;
import com.alderix.otg.storage.StorageStore;
import com.alderix.otg.utils.ext.client.provider.ADATAProviderException;
import com.alderix.otg.utils.ext.client.provider.ADATAProviderType;
import com.alderix.otg.utils.ext.client.provider.ADATASdcardProvider;
import com.alderix.otg.utils.ext.utils.LogUtil;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADATAExternalProvider extends ADATASdcardProvider {
	
	
	private static final String TAG = "ADATAExternalProvider";
	
	/**
	 * Original info holding the "list" array, kept apart from the flattened info that _connect
	 * hands to the superclass.
	 */
	private JSONObject mSource;
	private File root;
	private Context mContext;

	public ADATAExternalProvider(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	protected void _connect() throws ADATAProviderException {
    	// The first call keeps the incoming info as the source. Later calls put that source back
    	// into mInfo, so the root is read again from the info with the "list" array.
    	if(mSource == null ){
    		mSource = mInfo;
    	}else if( mSource != mInfo ){
    		mInfo = mSource;
    	}
    	
    	String path = getExternalPath(mSource);
    	// With no usable root nothing connects, and root stays null, which makes _list return
    	// null.
    	if(path != null){
    		root = new File(path);
    		
    		// The superclass connects against this info, whose "root" is the volume path found
    		// above.
    		JSONObject UsbOTGProviderInfo=new JSONObject();
    		try {
    			UsbOTGProviderInfo.put("name", "External SD/USB");
				UsbOTGProviderInfo.put("type", ADATAProviderType.SDCARD);
				UsbOTGProviderInfo.put("root", path); 
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		super.setInfo(UsbOTGProviderInfo);
    		super._connect();
    		LogUtil.d("root " + root.getAbsolutePath());
    	}
		
	}

	/**
	 * Reads "root" from the first object of "list" and treats an empty string as no path. For
	 * example, a list of [{"root":"/storage/X"}] gives "/storage/X". The source is expected to
	 * carry a "list" array.
	 */
	private String getExternalPath(JSONObject source) {
		String UsbPath = null;
		if(!source.optJSONArray("list").isNull(0) ){
    		JSONArray list= source.optJSONArray("list");
    		UsbPath = list.optJSONObject(0).optString("root");
    		if(UsbPath.equals("")){
    			UsbPath = null;
    		}
    	}
		return UsbPath;
	}

	@Override
	protected void _createDirectory(String newName) throws ADATAProviderException {
		// Without an external root there is nowhere to create the folder, so the request is
		// ignored.
		if(getExternalPath(mSource)==null){
			return;
		}
		
		JSONObject mkdir = null;
		try {
			// newName is a JSON request. "new name tag" is a StorageStore storage key and "new
			// name" is the folder to create. Unparseable input leaves mkdir null and does nothing.
			mkdir = new JSONObject(newName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if(mkdir != null){
			String tag = mkdir.optString("new name tag");
			String name = mkdir.optString("new name");//folder name 
			
			StorageState storage = StorageStore.getInstance().getStorageList().get(tag);
			// The folder goes under root plus the current directory. For example, root
			// "/storage/X", directory "/Music" and name "Rock" give "/storage/X/Music/Rock".
			File UsbPath = new File(getExternalPath(mSource) + currentWorkingDirectory);
			
			File newDirectory = new File(UsbPath.getAbsolutePath(),name);
			SAFSDAbsoluteProvider extSDSAF = new SAFSDAbsoluteProvider();			
			// An SD-card storage key goes through SAF with the storage path as its base. Any other
			// or unknown key uses mkdirs. Failures in either case are only logged.
			if(storage != null){
				if(extSDSAF.isExtSDPath(storage.getStoragePath())){
					String newUri = extSDSAF.onCreateDocument(UsbPath.toString(),name,  storage.getStoragePath());
					if(newUri == null){
	    				Log.i("Local","mkdir Fail");
					}
				}else{
					if(!newDirectory.exists()){
						if(!newDirectory.mkdirs()){
			    			Log.i("Local","mkdir Fail");
			    		}
					}
				}
			}else{
				if(!newDirectory.exists()){
					if(!newDirectory.mkdirs()){
		    			Log.i("Local","mkdir Fail");
		    		}
				}
			}
		}
	}
	
	/**
	 * Each entry carries "uri", "destinationPath", "mime" and "IsExternal", the storage key.
	 * SD-card keys are renamed through SAF. Other entries use File.renameTo, and only that branch
	 * restarts the mime query and moves the media database path.
	 */
	@Override
	protected void _move(List<JSONObject> list) throws ADATAProviderException {
		Iterator<JSONObject> fileList = list.iterator();
		new SAFSDAbsoluteProvider();
		while(fileList.hasNext()){
			JSONObject from = fileList.next();
			String file = from.optString("uri");
			String target = from.optString("destinationPath");
			String mime = from.optString("mime");
			String extTAG   = from.optString("IsExternal");
			SAFSDAbsoluteProvider extSDSAF2 = new SAFSDAbsoluteProvider();
			if(extSDSAF2.isExtSDPath(extTAG)){
				extSDSAF2.onRenameDocument(file,target,extTAG);
			} else if (new File(file).renameTo(new File(target))) {
				LogUtil.e("Rename Success" + mime);
				StorageStore.getInstance().restartQueryMime(mime.toLowerCase());
				StorageStore.getInstance().getMediaDB().upgradMediaPath(file, target);
			} else {
				LogUtil.e("Rename Failed");
			}
		}
	}
	
	@Override
	protected void _delete(List list) throws ADATAProviderException {
		Iterator<?> fileList = list.iterator();
		while(fileList.hasNext()){
				JSONObject object = (JSONObject) fileList.next();
				String mime = object.optString("mime");
				// The mime query restarts before the deletion is attempted, for every entry,
				// lower-cased.
				StorageStore.getInstance().restartQueryMime(mime.toLowerCase());
				String extTAG   = object.optString("IsExternal");
				File file = new File(object.optString("uri"));
				// Entries that are neither a directory nor a file, such as missing paths, are
				// skipped.
				if (file.isDirectory()) {
					deleteImpl(file,extTAG);
				} else if (file.isFile()) {
					deleteFile(file,extTAG);
					if(file.getAbsolutePath()!= null){
						String des = file.getAbsolutePath();
						scanFile(des);
					}
				} 
		}
	}
	
	/**
	 * Deletes depth-first: each child goes before its parent, because a directory must be empty
	 * before it can be removed. Each deleted file is passed to scanFile.
	 */
	private void deleteImpl(File file,String extTAG){
		
		File[] children = file.listFiles();
		for (File child : children) {
			if (child.isDirectory()) {
				deleteImpl(child,extTAG);
			} else {
				deleteFile(child,extTAG);
				if(child.getAbsolutePath()!= null){
					String des = child.getAbsolutePath();
					scanFile(des);
				}
			}
		}
		deleteFile(file,extTAG);
		
	}
	
	private void deleteFile(File delFile,String extTAG){
		SAFSDAbsoluteProvider extSDSAF = new SAFSDAbsoluteProvider();
		if(extSDSAF.isExtSDPath(extTAG)){
			Log.d(TAG, "deleteFile:isExtSD:" + extTAG);
			extSDSAF.onDeleteDocument(delFile.toString(), extTAG);
		}else{
			Log.d(TAG, "deleteFile:not isExtSD:" + extTAG);
			delFile.delete();
		}
		// The media database entry is removed whether or not the delete above succeeded.
		StorageStore.getInstance().getMediaDB().removeMedia(delFile.toString());
		LogUtil.e("Delete Success");
	}
	
	@Override
	protected void _disconnect() throws ADATAProviderException {
		Log.d(TAG, "_disconnect");
		super._disconnect();
	}

	@Override
	protected JSONObject _list(boolean refresh)
			throws ADATAProviderException {
		// Null before a successful _connect has set root.
		if(root==null){
			return null;
		}
		try {
			return super._list(refresh);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// Because this finally block returns, its result replaces the try block's, and any
			// exception from the first call is dropped. The superclass _list therefore runs twice
			// per call.
			try {
				return super._list(refresh);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
}
