/*
 * Fixed-capacity LRU pool keyed by string ids: add stores data and marks the id youngest, get also
 * refreshes recency, and overflowing poolSize drops the ten oldest ids at once.
 */
package com.alderix.otg.utils.ext.cache;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class ADATACachePool<T> {
	private static final int PREDEFINED_KILL_UNIT = 10; // kill x LRU
	final int poolSize;
	volatile HashMap<String, T> mPool;	
	volatile ArrayList<String> ageList;
	
	public ADATACachePool(int poolSize) {
		mPool = new HashMap<String, T>();
		ageList = new ArrayList<String>();
		this.poolSize = poolSize;
	}

	public boolean contains(String id) {	
		T cache = mPool.get(id);
		return (cache != null);
	}
	
	public T get(String id) {	
		setYoungest(id);
		return mPool.get(id);
	}
	
	public synchronized void add(String id, T data) {
		mPool.put(id, data);
		setYoungest(id);
		if (mPool.size() > poolSize) {
			Log.v("Pool Full", Integer.toString(mPool.size()) + ", " + Integer.toString(ageList.size()));
			// Example: with poolSize 50, the 51st distinct add leaves 41 items.
			for (int i=0;i<PREDEFINED_KILL_UNIT;i++) {
				T killee = null;
				// Ids with no item, such as those left by get on a miss, yield null and do not
				// count toward the ten.
				while (killee == null) {
					killee = mPool.remove(ageList.remove(0)); 
				}
			}
			Log.v("Pool Clean", Integer.toString(mPool.size()) + ", " + Integer.toString(ageList.size()));
			System.gc();
		}
	}
	
	private synchronized void setYoungest(String id) {
		ageList.remove(id);
		ageList.add(id);
	}	
}
