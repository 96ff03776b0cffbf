/*
 * On an uncaught exception, logs its trace, ends remote logging with a background upload, then
 * calls the previously installed default handler.
 */
package com.alderix.otg.utils.ext.utils;

public class LogRemoteUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defaultUEH;

	public LogRemoteUncaughtExceptionHandler() {
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		LogUtil.e(e);
		LogRemote.end(false);
		defaultUEH.uncaughtException(t, e);
	}
}
