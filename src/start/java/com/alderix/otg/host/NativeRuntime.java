package com.alderix.otg.host;

import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Readies the native runtime's JNI constants on the calling (main) thread, as a phone's runtime
 * has them before any app runs. Robolectric's native graphics set them up on first use of a file
 * descriptor; when several of the app's threads (thumbnails, photo decoding) do that first at
 * once, the JVM can hang at a safepoint or abort ("Class not found: java/nio/FloatBuffer").
 */
public final class NativeRuntime {

	private NativeRuntime() {
	}

	public static void ready() throws IOException {
		// The file is empty, so decoding yields no bitmap. The call only makes the native side set
		// itself up on this thread.
		File empty = File.createTempFile("native", ".png");
		try (FileInputStream in = new FileInputStream(empty)) {
			BitmapFactory.decodeFileDescriptor(in.getFD());
		} finally {
			// The file is deleted even when decoding throws.
			empty.delete();
		}
	}
}
