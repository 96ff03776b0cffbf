/*
 * An image view used as a reader page. It returns itself as the PageContent view and forwards
 * layout and touch events to a PageContentHelper.
 */
package com.alderix.otg.utils.ext.utils.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

public class ImagePageView extends ImageViewTouchBase implements PageContent {

    private final PageContentHelper mHelper;

    public ImagePageView(Context context, PageReader reader) {
        super(context);

        mHelper = new PageContentHelper(context, reader, this);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public PageContentHelper getHelper() {
        return mHelper;
    }

    @SuppressLint("WrongCall")
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The helper sees the layout only after the base class has laid out the view.
        mHelper.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The helper gets each event first; normal dispatch runs only if the helper does not
        // consume the event.
        boolean dis = mHelper.dispatchTouchEvent(event);
        return dis ? true : super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch handling is left entirely to the helper; the base class's onTouchEvent() is never
        // called.
        return mHelper.onTouchEvent(event);
    }
}
