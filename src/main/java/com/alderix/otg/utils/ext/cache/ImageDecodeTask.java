/*
 * Decodes one image file into a Drawable scaled to a width and height bound, as a task that cannot
 * be paused or stopped midway.
 */
package com.alderix.otg.utils.ext.cache;

import android.graphics.drawable.Drawable;

import com.alderix.otg.utils.ext.task.ADATATask;
import com.alderix.otg.utils.ext.utils.ImageUtil;

public class ImageDecodeTask extends ADATATask {
	String mPath;
	int mWidth;
	int mHeight;
	boolean mRough;
	public ImageDecodeTask(String name, int width, int height, boolean rough) {
		super(name);
		this.mPath = name;
		this.mWidth = width;
		this.mHeight = height;
		this.mRough = rough;
	}
	
	@Override
	public boolean start() {
		// Blocks the calling thread. The Drawable is left in item for listeners to read, and a
		// null result makes start report failure.
		Drawable drawable = ImageUtil.ResizeDrawable(mPath, mWidth, mHeight, mRough);
		this.item = drawable;
		return drawable != null;
	}
	
	@Override
	public Object getData() {
		return null;
	}

	@Override
	public boolean pause() {
		//图片加载无法中断
		return true;
	}
	@Override
	public boolean resume() {
		return true;
	}

	@Override
	public boolean stop() {
		return false;
	}
}
