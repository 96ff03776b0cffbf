package com.alderix.otg.host;

import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's removable SD card, as a phone presents one: a removable StorageManager volume and
 * its mount-table line (an SD card's block major 179) beside the lines Host.giveStorage wrote.
 */
public final class HostSdCard {

	private HostSdCard() {
	}

	/** Host.giveStorage(phone, usb), plus an SD card mounted at its folder sd. */
	public static void giveStorage(File phone, File usb, File sd) throws IOException {
		Host.giveStorage(phone, usb);
		StorageManager sm = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
		shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("sd", sd, sd.getName(),
				UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED)
				.setIsPrimary(false).setIsRemovable(true).setIsEmulated(false).build());
		ShadowStatFs.registerStats(sd, (int) (sd.getTotalSpace() / 4096), (int) (sd.getFreeSpace() / 4096),
				(int) (sd.getUsableSpace() / 4096));
		Files.write(Paths.get("proc/mounts"), ("/dev/block/vold/179:65 /mnt/media_rw/" + sd.getName()
				+ " vfat rw 0 0\n").getBytes(), StandardOpenOption.APPEND);
	}
}
