/*
 * Holds one home-screen tile: the view id it is drawn into, the string id of its label, the
 * drawable id of its artwork, and the bitmap cached once the label has been painted onto that
 * artwork.
 */
package com.alderix.otg.ui.catalog;

import android.graphics.Bitmap;

public class Catalog {
	private int mLayoutID = 0;
	private int mItemID = 0;
	private int mDrawableID = 0;
	private Bitmap mBitmap = null;
	
	
	public Catalog(int layoutID, int itemID, int drawableID) {
		super();
		this.mLayoutID = layoutID;
		this.mItemID = itemID;
		this.mDrawableID = drawableID;
	}

	public void setBitmap(Bitmap bitmap) {
		this.mBitmap = bitmap;
	}
	
	public Bitmap getBitmap() {
		return this.mBitmap;
	}
	
	public int getLayoutID() {
		return this.mLayoutID;
	}
	
	public int getItemID() {
		return this.mItemID;
	}
	
	public int getDrawableID() {
		return this.mDrawableID;
	}
}
