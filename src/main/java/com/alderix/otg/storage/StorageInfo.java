/*
 * Lists the device's storage volumes by calling StorageManager and StorageVolume methods through
 * reflection, copying each volume's path, description, state and primary, removable and emulated
 * flags into a VolumeInfo. getVolumeInfo looks up the getters once, then invokes them on each
 * volume object. Any failed lookup or call ends the scan but keeps the volumes already collected.
 * The result is never null; it is empty when nothing was read or the SDK is below 13.
 */
package com.alderix.otg.storage;

import android.content.Context;
import android.os.Build;
import android.os.storage.StorageManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class StorageInfo {

	public VolumeInfo[] getVolumeInfo(Context ctx){
		VolumeInfo[] volArray;
		final int mSdkVersion = Build.VERSION.SDK_INT;
		
		ArrayList<VolumeInfo> vollist = new ArrayList<VolumeInfo>();
		if(mSdkVersion < Build.VERSION_CODES.HONEYCOMB_MR2) {
			// below API 13 no volumes are reported
			volArray = vollist.toArray(new VolumeInfo[0]);
		} else {
			// volume list and StorageVolume getters are read through reflection
			StorageManager sm = (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);
			// Each getter may be null when getMethod finds none; the string fields fall back to ""
			// or null, the boolean ones to false.
			Method mlist = null, mvol = null, mdisc = null, mstate = null, mispri = null, misremove = null, misemu = null, mtostr = null;
			try {
				mlist = sm.getClass().getMethod("getVolumeList");
				Class<?> cstrvol = Class.forName("android.os.storage.StorageVolume");
				Log.d("TAG","StorageInfo_0");
				mvol = getMethod(cstrvol, "getPath");
				mdisc = getMethod(cstrvol, "getDescription");
				mstate = getMethod(cstrvol, "getState");
				mispri = getMethod(cstrvol, "isPrimary");
				misremove = getMethod(cstrvol, "isRemovable");
				misemu = getMethod(cstrvol, "isEmulated");
				mtostr = getMethod(cstrvol, "toString");

				// Returns the StorageVolume objects; a null or empty array gives an empty result.
				Object[] objects = (Object[]) mlist.invoke(sm);

				if(objects != null && objects.length > 0) {
					// An exception on any volume ends this loop, and volumes added before it stay
					// in vollist.
					for(Object obj : objects) {
						VolumeInfo vi = new VolumeInfo(
								(mvol != null) ? (String) mvol.invoke(obj) : "",
										(mdisc != null) ? (String) mdisc.invoke(obj) : "",
												(mstate != null) ? (String) mstate.invoke(obj) : "",
														(mispri != null) ? (Boolean) mispri.invoke(obj) : false,
														(misremove != null) ? (Boolean) misremove.invoke(obj) : false,
														(misemu != null) ? (Boolean) misemu.invoke(obj) : false,
														(mtostr != null) ? (String) mtostr.invoke(obj) : null);
						vollist.add(vi);
						
					}
				}
				
				
			} catch (Exception e) {
				// Every exception lands here and is swallowed; the logged text carries no details
				// of the error.
				Log.d("TAG","Size:"+"123456");
			}
			volArray = vollist.toArray(new VolumeInfo[0]);
		}
		return volArray;
	}
	/**
	 * A snapshot of one volume's values; it is an inner class, so each instance belongs to a
	 * StorageInfo, and only getVolumeInfo creates them.
	 */
	public class VolumeInfo {
		public final String path;
		public final String desc;
		public final String state;
		public final boolean isPrimary;
		public final boolean isRemovable;
		public final boolean isEmulated;
		/**
		 * Holds the text from the volume's own toString, separate from the toString method below.
		 */
		public final String toString;

		VolumeInfo(String path_, String desc_, String state_, boolean isPrimary_, boolean isRemovable_, boolean isEmulated_, String toString_) {
			path = path_;
			desc = desc_;
			state = state_;
			isPrimary = isPrimary_;
			isRemovable = isRemovable_;
			isEmulated = isEmulated_;
			toString = toString_;
		}

		@Override
		public String toString() {
			// Formats the fields for logging; the stored toString text is not included.
			return "path : " + path + ", desc. : " + ",state :" + state + ", isPrimary:" + isPrimary + desc + ", Removable? : " + isRemovable + ", Emulated? : " + isEmulated;
		}
	}
	/**
	 * Returns the public no-argument method with that name, or null after printing the stack trace
	 * when none exists; null parameter types mean no parameters.
	 */
	private Method getMethod(Class<?> cs, String method){
		Class[] par = null;
		Method m = null;
		try {
			m = cs.getMethod(method, par);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			
		}
		return m;
	}
}
