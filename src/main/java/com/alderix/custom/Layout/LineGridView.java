package com.alderix.custom.Layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The grid of the media grids, made from the fragment_grid layout.
 */
public class LineGridView extends GridView {

	public LineGridView(Context context) {
		super(context);
	}

	/**
	 * Inflating the grid from a layout file calls this two-argument constructor, so it has to stay
	 * public.
	 */
	public LineGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LineGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
