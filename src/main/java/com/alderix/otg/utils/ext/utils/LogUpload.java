/*
 * Uploads every file in the local log folder to a WebDAV server through Sardine, into the path
 * <server>/<package name>/<device UUID>/. It creates each of those folders when listing it fails
 * or returns nothing, and deletes each local file after its upload is tried. LogRemote.end runs
 * it, either on the caller's thread or on a new one.
 */
package com.alderix.otg.utils.ext.utils;

import com.googlecode.sardine.DavResource;
import com.googlecode.sardine.Sardine;
import com.googlecode.sardine.SardineFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class LogUpload implements Runnable {

	private final static String LOG_SERVER_USERNAME = "YOUR_LOG_SERVER_USERNAME";
	private final static String LOG_SERVER_PASSWORD = "YOUR_LOG_SERVER_PASSWORD";

	private final static String LOG_SERVER_ADDRESS = "127.0.0.1";
	private final static String LOG_SERVER_PATH = "/webdav/log/";
	private final static int LOG_SERVER_PORT = 80;

	private final static String LOG_SERVER_URL = "http://203.0.113.10:80/webdav/log/";

	File mLocalLogPath;
	String mPackageName;

	public LogUpload(File localLogPath, String packageName) {
		mLocalLogPath = localLogPath;
		mPackageName = packageName;
	}

	@Override
	public void run() {
		Sardine sardine = SardineFactory.begin(LOG_SERVER_USERNAME, LOG_SERVER_PASSWORD);

		try {
			// If the root folder does not exist, nothing is uploaded and the local files are kept.
			if (sardine.exists(LOG_SERVER_URL)) {

				String packageLogPath = LOG_SERVER_URL + "/" + mPackageName + "/";

				try {
					List<DavResource> resources = sardine.list(packageLogPath);
					// An empty listing and a failed listing both lead to creating the folder; a
					// failed creation is printed and the upload still proceeds.
					if (resources.size() == 0)
						sardine.createDirectory(packageLogPath);
				} catch (IOException e1) {
					try {
						sardine.createDirectory(packageLogPath);
					} catch (IOException e2) {
						e2.printStackTrace();
					}
				}

				// Needs UidUtil to have a device UUID, which LogRemote.start(Context) sets up.
				String remoteLogPath = packageLogPath + UidUtil.getDeviceUuid().toString() + "/";

				try {
					List<DavResource> resources = sardine.list(remoteLogPath);
					if (resources.size() == 0)
						sardine.createDirectory(remoteLogPath);
				} catch (IOException e1) {
					try {
						sardine.createDirectory(remoteLogPath);
					} catch (IOException e2) {
						e2.printStackTrace();
					}
				}

				File[] logFiles = mLocalLogPath.listFiles();

				for (File logFile : logFiles) {
					String remoteUrl = remoteLogPath + logFile.getName();
					try {
						sardine.put(remoteUrl, new FileInputStream(logFile));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Deletion runs whether or not the put succeeded.
					logFile.delete();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
