/*
 * Reads the first line of /proc/meminfo, expected to be the MemTotal entry, and returns total
 * memory in bytes, or -1 when that line does not split into a name and a value.
 */
package com.alderix.otg.utils.ext.utils;

import java.io.IOException;
import java.io.RandomAccessFile;

public class DeviceUtil {

	/*
	 * get all ram size <long>
	 */
	public static long getRam() {
		// /proc/meminfo read MemTotal
		String path = "/proc/meminfo";
		long size = -1;

		RandomAccessFile randomAccessFile = null;
		String allLine = null;

		try {
			randomAccessFile = new RandomAccessFile(path, "r");
			allLine = randomAccessFile.readLine();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				randomAccessFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		try {
			// "MemTotal: ***kB"
			String[] parts = allLine.replaceAll(" ", "").split(":");

			if (parts.length == 2) {
				String sizeWithUnit = parts[1];
				String value = sizeWithUnit.substring(0, sizeWithUnit.length() - 2);
				String type = sizeWithUnit.substring(sizeWithUnit.length() - 2);

				long sizeTemp = Long.parseLong(value);

				// the value is always treated as kB
				type.equals("kB");
				sizeTemp *= 1024;

				size = sizeTemp;
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return size;
	}
}
