package com.alderix.otg.host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: runs the app in Robolectric, its host, with the phone's storage and one USB OTG
 * drive taken from two folders; prints what the screen shows and saves it as target/start.png.
 * Usage: Start PHONE_FOLDER USB_FOLDER
 */
public class Start {

	public static void main(String[] args) {
		if (args.length != 2) {
			System.err.println("usage: Start PHONE_FOLDER USB_FOLDER");
			System.exit(2);
		}
		String base = System.getProperty("start.dir", ".");
		System.setProperty("start.phone", absolute(base, args[0]));
		System.setProperty("start.usb", absolute(base, args[1]));
		Result result = JUnitCore.runClasses(Run.class);
		for (Failure f : result.getFailures())
			System.err.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private static String absolute(String base, String path) {
		File f = new File(path);
		return (f.isAbsolute() ? f : new File(base, path)).getAbsolutePath();
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Run {
		@Test
		public void run() throws Exception {
			Host.giveStorage(new File(System.getProperty("start.phone")), new File(System.getProperty("start.usb")));
			Activity shown = Host.launch();
			System.out.println("== " + shown.getClass().getSimpleName());
			for (String line : Host.screen(shown.getWindow().getDecorView()))
				System.out.println(line);
			File png = new File(System.getProperty("start.dir", "."), "target/start.png");
			Host.savePng(shown, png);
			System.out.println("== screenshot: " + png.getAbsolutePath());
		}
	}
}
