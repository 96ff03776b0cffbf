/*
 * What a PageReader needs from a page view: its helper and view, its size, image region and
 * scales, and the ability to pan, zoom and clear it.
 */
package com.alderix.otg.utils.ext.utils.reader;

import android.graphics.RectF;
import android.view.View;

public interface PageContent {
    public PageContentHelper getHelper();

    public View getView();

    public RectF getImageRegion();

    public int getWidth();

    public int getHeight();

    public float getScale();

    public float getFitWidthScale();

    public float getFitHeightScale();

    public void panBy(float dx, float dy);

    public void zoomTo(float scale, float centerX, float centerY);

    public void clear();
}
