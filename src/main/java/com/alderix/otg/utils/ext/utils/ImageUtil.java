package com.alderix.otg.utils.ext.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageUtil {
	private static final String TAG = "ImageUtil";

	public static byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect on the output.
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	public static Bitmap Bytes2Bitmap(byte[] b) {
		if (b.length != 0) {
			return BitmapFactory.decodeByteArray(b, 0, b.length);
		} else {
			return null;
		}
	}

	public static Bitmap DrawableToBitmap(Drawable drawable) {

		// Drawables that are not opaque get ARGB_8888 to keep their alpha; opaque ones use
		// RGB_565, which takes two bytes per pixel.
		Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), config);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		drawable.draw(canvas);

		return bitmap;
	}

	public static Drawable BitmapToDrawable(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}

		return new BitmapDrawable(bitmap);
	}

	public static Bitmap ResizeBitmap(Bitmap bitmap, int resizeWidth, int resizeHeight) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Width and height scale independently, so aspect ratio is not kept: 400x200 to 100x100
		// gives factors 0.25 and 0.5.
		float scaleWidth = resizeWidth / (float) width;
		float scaleHeight = resizeHeight / (float) height;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
	}

	public static Bitmap ResizeBitmap(String url, int resizeWidth, int resizeHeight) {
		return ResizeBitmap(url, resizeWidth, resizeHeight, false);
	}

	/*
	 * fastMode true = sampled only, false = resized exactly
	 */
	public static Bitmap ResizeBitmap(String url, int resizeWidth, int resizeHeight, boolean fastMode) {
		Bitmap bitmap = null;

		Log.d("ResizeBitmap", url);

		BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
		// With inJustDecodeBounds set, the decoder fills only outWidth and outHeight and returns
		// no pixels.
		bitmapFactoryOptions.inJustDecodeBounds = true;
		bitmap = loadBitmap(url, bitmapFactoryOptions);

		int inSampleSize = 1;

		if (bitmapFactoryOptions.outWidth > 0 && bitmapFactoryOptions.outHeight > 0) {
			Log.d("ResizeBitmap", "outWidth " + bitmapFactoryOptions.outWidth + " outHeight " + bitmapFactoryOptions.outHeight);

			int width = bitmapFactoryOptions.outWidth;
			int height = bitmapFactoryOptions.outHeight;

			// Halves until both sides fit: 1000x600 into 200x200 steps to 500x300, 250x150 and
			// 125x75, so inSampleSize ends at 8.
			while (width > resizeWidth || height > resizeHeight) {
				inSampleSize *= 2;
				width /= 2;
				height /= 2;
			}
		} else {
			// Size unknown (for example, a file that cannot be read) falls back to a fixed 4x
			// sample.
			inSampleSize = 4;
		}

		Log.d("ResizeBitmap", "inSampleSize " + inSampleSize);

		bitmapFactoryOptions.inJustDecodeBounds = false;
		bitmapFactoryOptions.outWidth = 0;
		bitmapFactoryOptions.outHeight = 0;
		bitmapFactoryOptions.inSampleSize = inSampleSize;

		// The second pass opens the source again, so for an http URL this is a second request.
		bitmap = loadBitmap(url, bitmapFactoryOptions);

		// fastMode keeps the sampled bitmap, which can be smaller than requested; otherwise it is
		// scaled to exactly resizeWidth by resizeHeight.
		if (!fastMode) {
			if (bitmap == null) {
				bitmap = null;
			} else {
				bitmap = ResizeBitmap(bitmap, resizeWidth, resizeHeight);
			}
		}

		return bitmap;
	}

	public static Drawable ResizeDrawable(String url, int resizeWidth, int resizeHeight) {
		return ResizeDrawable(url, resizeWidth, resizeHeight, false);
	}

	public static Drawable ResizeDrawable(String url, int resizeWidth, int resizeHeight, boolean fastMode) {
		Bitmap bitmap = ResizeBitmap(url, resizeWidth, resizeHeight, fastMode);
		return BitmapToDrawable(bitmap);
	}

	private static Bitmap loadBitmap(String url, BitmapFactory.Options bitmapFactoryOptions) {
		Bitmap bitmap = null;

		if (url.startsWith("http://")) {
			try {
				HttpClient httpclient = new DefaultHttpClient();
				String realUrl = url.substring(7);
				int index = realUrl.indexOf("/");
				String hostNameAndPort = realUrl.substring(0, index + 1);
				String path = realUrl.substring(index + 1);
				HttpGet get = new HttpGet("http://" + hostNameAndPort + UrlUtil.encodePath(path));
				Log.d(TAG, "http://" + hostNameAndPort + UrlUtil.encodePath(path));
				HttpResponse response = httpclient.execute(get);
				InputStream input = response.getEntity().getContent();

				// The caller's options decide whether this decode reads the bounds only or the
				// pixels at a sample size.
				bitmap = BitmapFactory.decodeStream(input, null, bitmapFactoryOptions);
				input.close();
				httpclient.getConnectionManager().shutdown();
			} catch (Exception e) {
				Log.e("ImageLoadTask", e.toString());
			}
		} else {
			try {
				File file = new File(url);
				// Paths that are not existing regular files return null, which on the bounds pass
				// leads to the fixed 4x sample.
				if (file.isFile() && file.exists()) {
					bitmap = BitmapFactory.decodeFile(url, bitmapFactoryOptions);
				}
			} catch (Exception e) {
				Log.e("ImageLoadTask", e.toString());
			}
		}

		return bitmap;
	}
}
