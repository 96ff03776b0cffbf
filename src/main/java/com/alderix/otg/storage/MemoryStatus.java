package com.alderix.otg.storage;

import android.os.StatFs;

/**
 * Space figures of a storage, read with StatFs on its path, and their text for the drawer.
 */
public class MemoryStatus {

	private static final long KB = 1024;
	private static final long MB = KB * 1024;
	private static final long GB = MB * 1024;

	/**
	 * Total size in bytes of the file system holding the storage's path.
	 */
	public static long getTotalExternalMemorySize(StorageState storage) {
		StatFs stat = new StatFs(storage.getStoragePath());
		// The cast to long comes before the multiply, so sizes beyond 2 GiB do not overflow int.
		return (long) stat.getBlockSize() * stat.getBlockCount();
	}

	/**
	 * Bytes free for the app on the file system holding the storage's path.
	 */
	public static long getAvailableExternalMemorySize(StorageState storage) {
		StatFs stat = new StatFs(storage.getStoragePath());
		return (long) stat.getBlockSize() * stat.getAvailableBlocks();
	}

	/**
	 * Whole units, rounded down, with no space: 50GB, 512MB, 0KB.
	 */
	public static String formatFormMemorySize(long size) {
		// Example: 1610612736 bytes (1.5 GB) gives 1GB, and anything under 1024 bytes gives 0KB.
		if (size >= GB) {
			return (size / GB) + "GB";
		} else if (size >= MB) {
			return (size / MB) + "MB";
		}
		return (size / KB) + "KB";
	}
}
