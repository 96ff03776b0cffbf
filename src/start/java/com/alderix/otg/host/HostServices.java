package com.alderix.otg.host;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the app's services, as a phone does it: each service the app starts is
 * created once and given every start, a stop destroys it, and ActivityManager lists the running
 * ones.
 */
public final class HostServices {

	/**
	 * This is the Application the running map belongs to. A new one means a new test, so the map
	 * is reset.
	 */
	private static Application owner;
	/**
	 * Keyed by class name, so a second start reuses the same instance. The insertion order is the
	 * order in which ActivityManager lists the services.
	 */
	private static final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<String, ServiceController<? extends Service>>();

	private HostServices() {
	}

	/** Delivers the starts and stops the app asked for since the last call, then idles the main looper. */
	@SuppressWarnings("unchecked")
	public static void run() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		if (owner != app) { // a new test's phone: nothing runs yet
			owner = app;
			running.clear();
		}
		Intent intent;
		do { // a start may stop a service: stops are delivered before each start and after the last
			while ((intent = shadowOf(app).getNextStoppedService()) != null) {
				// A stop for a service that is not running is ignored.
				ServiceController<? extends Service> c = running.remove(intent.getComponent().getClassName());
				if (c != null)
					c.destroy();
			}
			if ((intent = shadowOf(app).getNextStartedService()) != null) {
				String name = intent.getComponent().getClassName();
				ServiceController<? extends Service> c = running.get(name);
				if (c == null) {
					// An unknown class name throws ClassNotFoundException out of run().
					c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
					running.put(name, c);
				}
				// Every start is delivered with flags 0 and start id 1.
				c.withIntent(intent).startCommand(0, 1);
			}
		} while (intent != null);
		List<ActivityManager.RunningServiceInfo> list = new ArrayList<ActivityManager.RunningServiceInfo>();
		for (String name : running.keySet()) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app, name);
			list.add(info);
		}
		// The list is rebuilt on each call, so a destroyed service drops out of it.
		shadowOf(app.getSystemService(ActivityManager.class)).setServices(list);
		// Idling runs whatever the services' starts and stops posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
