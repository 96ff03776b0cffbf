/*
 * Holds one process-wide list of media JSON objects and a current index, so one screen can hand
 * its media list and chosen position to another through getInstance. The instance is created
 * lazily under a lock on first access.
 */
package com.alderix.otg.ui.filegrid;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ImageSourceInstance {
	private static Object instanceLock = new Object();
	private static ImageSourceInstance instance = null;
	/**
	 * 装图片url
	 */
	private List<JSONObject> mList;
	/**
	 * 当前选择Index
	 */
	private int Index = 0;

	/**
	 * Only creation and lookup of the instance are locked; the list and index are read and written
	 * without synchronization.
	 */
	public static ImageSourceInstance getInstance() {
		synchronized (instanceLock) {
			if (instance == null) {
				instance = new ImageSourceInstance();
			}
			return instance;
		}
	}

	public ImageSourceInstance() {
		mList = new ArrayList<JSONObject>();
	}

	/**
	 * 全部清空
	 */
	public void clear() {
		if (mList == null) {
			mList = new ArrayList<JSONObject>();
		}
		mList.clear();
	}

	/**
	 * 设置数据源到后台保存成全局变量。
	 * 
	 * @param urlLists
	 */
	@SuppressWarnings("unchecked")
	public void setSourceToList(ArrayList urlLists) {
		if (mList == null) {
			mList = new ArrayList<JSONObject>();
		}
		// Keeps the caller's list itself, not a copy, so later changes on either side are shared,
		// and clear() empties the caller's list too. The raw list is used as a list of JSONObjects
		// without any check.
		mList = urlLists;
	}

	/**
	 * 添加单个数据源到列表
	 */
	public void addImageToList(JSONObject imageUrl) {
		if (mList == null) {
			mList = new ArrayList<JSONObject>();
		}
		mList.add(imageUrl);
	}

	/**
	 * 设置当前项索引。
	 */
	public void setIndex(int index) {
		// The index is not checked against the list size.
		this.Index = index;
	}

	/**
	 * 取得所有数据源
	 */
	public List<JSONObject> getAllSource() {
		if (mList == null) {
			mList = new ArrayList<JSONObject>();
		}
		return mList;
	}

	/**
	 * 取得当前项索引。
	 */
	public int getIndex() {
		return Index;
	}

}
