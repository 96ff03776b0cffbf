/*
 * Holds the scan state of one storage: its path, a list of file paths, total and usable space, a
 * type, and one cached JSON result for each media category (image, video, audio, text), each
 * wrapped with a refresh flag. setMimeDataToStore fills a category only while it is empty, and
 * findMimeData reads it back by MIME type. isRefreshMime and needRefreshMime read and clear a
 * category's flag. Setting the type to none empties all four categories and the scan flag so they
 * can be stored again.
 */
package com.alderix.otg.storage;

import android.util.Log;

import com.alderix.otg.lib.ADATAutils.ADATAMimeUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class StorageState {
	private ArrayList<String> storageFileList;
	private MIMEStruct photoList;
	private MIMEStruct videoList;
	private MIMEStruct musicList;
	private MIMEStruct docList;
	private long[] storageSpace;
	private boolean isScan = false;
	private boolean isSDRoot = false;
	private String mPath = null;
	private StorageType mType = StorageType.none;
	private boolean refresh = true ;
	
	public StorageState(String path, boolean isRoot) {
		mPath = path;
		if(storageFileList == null) {
			storageFileList = new ArrayList<String>();
		}
		if(isRoot){
			// Root storage starts marked as scanned, with type isSDRoot.
			isScan = true;
			mType = StorageType.isSDRoot;
		}
		isSDRoot = isRoot;
	}
	
	public void setMimeDataToStore(JSONObject data) {
		String mime = data.optString("mime");
		MIMEStruct mimeObj = new MIMEStruct(data);
		Log.d("StorageState", "setMimeDataToStoreMime:" + mime);
		
		// Only the first result for each category is kept; later ones are ignored until
		// setStorageType(none) clears it, and a MIME type outside the four categories is dropped.
		if (ADATAMimeUtils.isImage(mime) && (photoList == null)) {
			photoList = mimeObj;
		} else if (ADATAMimeUtils.isVideo(mime) && (videoList == null)) {
			videoList = mimeObj;
		} else if (ADATAMimeUtils.isAudio(mime) && (musicList == null)) {
			musicList = mimeObj;
		} else if (ADATAMimeUtils.isText(mime) && (docList == null)) {
			docList = mimeObj;
		}
	}
	
	public void writeToSpace(long space, long useable) {
		// Index 0 holds the total space and index 1 the usable space; readStorageSpace returns
		// null until this is called.
		storageSpace = new long[] { space, useable };
	}
	
	public long[] readStorageSpace() {
		return storageSpace;
	}
	
	
	public MIMEStruct findMimeData(String mime) {
		MIMEStruct jsonObj = null;
		// Gives null for a MIME type outside the categories or for a category not yet stored.
		if(ADATAMimeUtils.isImage(mime)) {
			jsonObj = photoList;
		} else if(ADATAMimeUtils.isVideo(mime)) {
			jsonObj = videoList;
		} else if(ADATAMimeUtils.isAudio(mime)) {
			jsonObj = musicList;
		} else if(ADATAMimeUtils.isText(mime)) {
			jsonObj = docList;
		}
		return jsonObj;
	}
	
	public boolean isRefreshMime(String mime){
		// The matched category must already be stored, because its flag is read from that field; a
		// MIME type outside the categories gives false.
		return ADATAMimeUtils.isImage(mime) ? photoList.getRefresh() :
			ADATAMimeUtils.isVideo(mime) ? videoList.getRefresh() : 
			ADATAMimeUtils.isAudio(mime) ? musicList.getRefresh() :
			ADATAMimeUtils.isText(mime) ? docList.getRefresh() :
			false;
	}
	
	public void needRefreshMime(String mime){
		Log.d("StorageState", "MIME:" + mime);
		// Clears the matched category's flag, and needs that category to be stored, as in
		// isRefreshMime.
		if(ADATAMimeUtils.isImage(mime)){
			photoList.setRefresh(false);
		}else if(ADATAMimeUtils.isVideo(mime)){
			videoList.setRefresh(false);
		}else if(ADATAMimeUtils.isAudio(mime)){
			musicList.setRefresh(false);
		}else if(ADATAMimeUtils.isText(mime)){
			docList.setRefresh(false);
		}
	}
	
	public void refreshAllMime(){
		// Clears only the first stored category in the order image, video, audio, text; with both
		// photo and video stored, only the photo flag changes.
		if(photoList!=null){
			photoList.setRefresh(false);
		}else if(videoList!=null){
			videoList.setRefresh(false);
		}else if(musicList!=null){
			musicList.setRefresh(false);
		}else if(docList!=null){
			docList.setRefresh(false);
		}
	}
	
	public String getStoragePath() {
		return mPath;
	}
	
	public void addFileToList(String path) {
		if(storageFileList == null) {
			storageFileList = new ArrayList<String>();
		}
		storageFileList.add(path);
		// This flag starts true and is only ever set true in this class.
		refresh = true;
	}
	
	public ArrayList<String> getAllFile() {
		if(storageFileList == null) {
			storageFileList = new ArrayList<String>();
		}
		// Returns the live list, so changes made by the caller change this state.
		return storageFileList;
	}
	
	public boolean getRefreshState(){
		return refresh;
	}
	
	public void setStorageType(StorageType type) {
		// Only none resets the scan flag and empties the four categories; other types keep them.
		if(type == StorageType.none){
			isScan = false;
			photoList = null;
			musicList = null;
			videoList = null;
			docList = null;
		}
		mType =type;
	}
	
	public StorageType getStorageType(){
		return mType;
	}
	
	public boolean isScan() {
		return isScan;
	}
	
	public boolean isSDRoot() {
		return isSDRoot;
	}
	
	public void setScanState(boolean isScaning) {
		isScan = isScaning;
	}
	
	public class MIMEStruct {
		private JSONObject MimeList;
		private boolean refresh = false;
		
		public MIMEStruct(JSONObject list){
			MimeList = list;
			// A newly stored result starts flagged for refresh.
			refresh = true;
		}
		
		public JSONObject getMimeList(){
			return MimeList;
		}
		
		public boolean getRefresh(){
			return refresh;
		}
		
		public void setRefresh(boolean isRefresh){
			refresh = isRefresh;
		}
		
	}
}
