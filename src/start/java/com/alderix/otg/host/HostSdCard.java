package com.alderix.otg.host;

import java.io.File;
import java.io.IOException;

/**
 * The host's removable SD card, as a phone presents one: a removable StorageManager volume and
 * its mount-table line (an SD card's block major 179) beside the lines Host.giveStorage wrote.
 */
public final class HostSdCard {

	private HostSdCard() {
	}

	/** Host.giveStorage(phone, usb), plus an SD card mounted at its folder sd. */
	public static void giveStorage(File phone, File usb, File sd) throws IOException {
		// This must run first, because the SD card's line goes beside the lines this writes.
		Host.giveStorage(phone, usb);
		Host.mount(sd, "179:65");
	}
}
