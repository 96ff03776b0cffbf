/*
 * Keeps an HTML log file of colored table rows and uploads it; when TestFlight is active, messages
 * go there instead. start(Context) opens a timestamped file under the app's external "log" folder,
 * writes the page head and installs the crash handler. log appends one row per message while the
 * shared flag is on, and end writes the page foot, closes the stream and hands the folder to
 * LogUpload. log writes nothing to the file before start succeeds or after end.
 */
package com.alderix.otg.utils.ext.utils;

import android.app.Application;
import android.content.Context;

import com.alderix.otg.utils.ext.utils.LogUtil.DebugLevel;
import com.testflightapp.lib.TestFlight;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LogRemote {

	public static String mPackageName;

	private static boolean mRemoteLogging = false;

	/**
	 * Twelve-hour time with an AM/PM marker and no date, as in 03:07:42 PM.
	 */
	private static SimpleDateFormat mLogTimeFormatter = new SimpleDateFormat("hh:mm:ss a");

	private static File mLocalLogPath;
	private static FileOutputStream mFileOutputStream;

	private final static String LOG_FILE_PATH = "log";

	/**
	 * Only starts TestFlight and opens no local file, so later log calls reach TestFlight if it
	 * reports active.
	 */
	public static void start(Application application, String testFlightAppToken) {
		TestFlight.takeOff(application, testFlightAppToken);
	}

	public static void start(Context context) {
		try {
			// The device UUID must exist before LogUpload builds its remote path.
			if (UidUtil.getDeviceUuid() == null)
				UidUtil.setup(context);

			mPackageName = context.getPackageName();

			Calendar calendar = Calendar.getInstance();

			String filename = LOG_FILE_PATH + calendar.getTimeInMillis() + ".html";

			mLocalLogPath = context.getExternalFilesDir(LOG_FILE_PATH);
			File localLogFile = new File(mLocalLogPath, filename);
			mFileOutputStream = new FileOutputStream(localLogFile);
			// Set before the header and the start message so that the LogUtil.v call below is
			// written to the file.
			mRemoteLogging = true;

			String headHtml = "<html>\n" + "<head>\n" + "<style>\n" + "logv { color:black; }\n" + "logd { color:green; }\n"
					+ "logi { color:blue; }\n" + "logw { color:purple; }\n" + "loge { color:red; }\n" + "</style>\n" + "</head>\n"
					+ "<body>\n" + "<table border=\"1\">\n";

			try {
				mFileOutputStream.write(headHtml.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
			Thread.setDefaultUncaughtExceptionHandler(new LogRemoteUncaughtExceptionHandler());
			LogUtil.v("Remote Logging Start");
		} catch (FileNotFoundException e) {
			// If the file cannot be opened, the flag stays false and file logging stays off.
			LogUtil.w("Remote Logging not activated, is permission WRITE_EXTERNAL_STORAGE set?");
			e.printStackTrace();
		}
	}

	public static void end(boolean blocking) {
		try {
			if (mRemoteLogging) {
				LogUtil.v("Remote Logging End");

				String footHtml = "</table>\n" + "</body>\n" + "</html>\n";
				try {
					mFileOutputStream.write(footHtml.getBytes());
				} catch (IOException e) {
					e.printStackTrace();
				}

				mFileOutputStream.flush();
				mFileOutputStream.close();

				mRemoteLogging = false;

				// The upload takes every file in the log folder, not only this session's.
				Runnable logUploadRunnable = new LogUpload(mLocalLogPath, mPackageName);

				// The crash handler passes false, so the upload runs on a new thread.
				if (blocking)
					logUploadRunnable.run();
				else
					new Thread(logUploadRunnable).start();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void log(DebugLevel debugLevel, String tag, String msg) {
		if (TestFlight.isActive())
			TestFlight.log("[" + debugLevel.name() + "] " + "[" + tag + "] " + msg);
		else if (mRemoteLogging) {
			log(debugLevel, tag + " :" + msg);
		}
	}

	public static void log(DebugLevel debugLevel, String msg) {
		if (TestFlight.isActive())
			TestFlight.log("[" + debugLevel.name() + "] " + msg);
		else if (mRemoteLogging) {

			String logState = null;

			switch (debugLevel) {
			case VERBOSE:
				logState = "logv";
				break;
			case INFO:
				logState = "logi";
				break;
			case DEBUG:
				logState = "logd";
				break;
			case WARNING:
				logState = "logw";
				break;
			case ERROR:
				logState = "loge";
				break;
			default:
				break;
			}

			String logTime = mLogTimeFormatter.format(new Date());

			String htmlLog = HtmlUtil.toHtml(msg);

			// Each row has a time cell and a message cell, both wrapped in the level's tag so the
			// head's style colors them.
			String logHtml = "<tr>" + "<td><" + logState + ">" + logTime + "</" + logState + "></td>" + "<td><" + logState + ">" + htmlLog
					+ "</" + logState + "></td>" + "</tr>\n";

			try {
				mFileOutputStream.write(logHtml.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
