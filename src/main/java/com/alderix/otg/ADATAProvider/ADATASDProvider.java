/*
 * Gives file operations on local storage through the ADATASdcardProvider base, using java.io.File
 * calls only. Folder creation takes the folder name out of a JSON request and lets the superclass
 * create it. Moves rename each entry and then rescan all new paths in one StorageStore call.
 * Deletes recurse through directories and scan the removed paths. Connect, list and _list pass
 * through to the superclass.
 */
package com.alderix.otg.ADATAProvider;

import android.content.Context;
import android.util.Log;

import com.alderix.otg.storage.StorageStore;
import com.alderix.otg.utils.ext.client.provider.ADATAProviderException;
import com.alderix.otg.utils.ext.client.provider.ADATASdcardProvider;
import com.alderix.otg.utils.ext.utils.LogUtil;
import com.alderix.otg.utils.ext.utils.MimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ADATASDProvider extends ADATASdcardProvider {

	
	private static final String TAG = "ADATASDProvider";
	private JSONObject mSource;
	private Context mContext;
	
	private File root;
	public ADATASDProvider(Context context) {
		super(context);
		mContext = context;
	}
	
	@Override
	protected void _connect() throws ADATAProviderException {
		super._connect();
	}

	@Override
	protected void _createDirectory(String newName) throws ADATAProviderException {
		JSONObject mkdir = null;
		try {
			// Only the "new name" field is handed to the superclass. Input that isn't valid JSON
			// leaves mkdir null and creates nothing.
			mkdir = new JSONObject(newName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(mkdir != null){
			mkdir.optString("new name tag");
			String name = mkdir.optString("new name");
			super._createDirectory(name);
		}
	}
	
	@Override
	protected void _move(List list) throws ADATAProviderException {
		// Entries are JSONObjects with "uri" and "destinationPath". A failed rename is skipped
		// without a log or rescan.
		List<JSONObject> moveObjects = list;
		
		List<String> updateList = new ArrayList<String>();// has changed item path
		
		for (JSONObject obj : moveObjects) {
			String sourcePath = obj.optString("uri");
			String destinationPath = obj.optString("destinationPath");
			File file = new File(sourcePath);
			if (file.renameTo(new File(destinationPath))) {
				LogUtil.e("Rename Success");
				// Scans the old path so its removal is picked up. The mime type is derived from
				// the source file name to restart the matching query.
				scanFile(file.getAbsolutePath());
				String mime  = MimeUtil.getMimeTypeFromFilename(file.getName());
				StorageStore.getInstance().restartQueryMime(mime.toLowerCase());
				updateList.add(new File(destinationPath).getAbsolutePath());
			} 
		}
		// The batch rescan of new locations runs only if at least one rename succeeded.
		if (updateList.size() > 0 ) {
			StorageStore.getInstance().scanFile(updateList, mContext);
		}
	}
	
	@Override
	protected void _delete(List list) throws ADATAProviderException {
		Iterator<?> fileList = list.iterator();
		
		while(fileList.hasNext()){
				JSONObject object = (JSONObject) fileList.next();
				String mime = object.optString("mime");
				// Unlike _move, the mime from the request is passed without lower-casing.
				StorageStore.getInstance().restartQueryMime(mime);
				File file = new File(object.optString("uri"));
				
				if (file.isDirectory()) {
					deleteImpl(file);
				} else if (file.isFile()) {
					file.delete();
					LogUtil.e("Delete Success");
					if(file.getAbsolutePath()!= null){
						String des = file.getAbsolutePath();
						scanFile(des);
					}
				}
		}
	}
	
	/**
	 * Depth-first: children are removed before the directory itself, since File.delete cannot
	 * remove a non-empty directory.
	 */
	private void deleteImpl(File file){

		File[] children = file.listFiles();
		for (File child : children) {
			if (child.isDirectory()) {
				deleteImpl(child);
			} else {
				if (child.delete()) {
					if(file.getAbsolutePath()!= null){
						String des = file.getAbsolutePath();
						scanFile(des);
					}
				}
			}
		}
		file.delete();
	}
	
	
	@Override
	public void list(boolean refresh) {
		Log.d(TAG, "list");
		super.list(refresh);
	}
	
	@Override
	protected JSONObject _list(boolean refresh)
			throws ADATAProviderException {
		try {
			return super._list(refresh);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// This finally block's return overrides the try block's, so the superclass _list runs
			// twice and the second result is returned.
			try {
				return super._list(refresh);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
}
