/*
 * Turns touch input on a single page view into panning, pinch zooming and tap navigation, and
 * decides when a horizontal drag should move the surrounding page workspace instead of the page.
 * Touch events enter through dispatchTouchEvent or onTouchEvent, which feed a scale detector and a
 * single-finger gesture detector; their listeners pan and zoom the PageContent directly or through
 * timed animations posted on a Handler. Flags shared between the inner listeners and onTouchEvent
 * (zooming, gallery handoff, auto-fit) carry state across the events of one gesture and are reset
 * on ACTION_UP. onLayout records the view bounds and reapplies the configured initial scale and
 * alignment.
 */
package com.alderix.otg.utils.ext.utils.reader;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

@TargetApi(8)
public class PageContentHelper{

    /**
     * Workspace of the reader; receives forwarded touch events while a horizontal drag has been
     * handed off from the page.
     */
    private PageReader.ReaderWorkspace mWorkspace;

    private PageReader mReader;

    private final PageContent mContentView;

    /**
     * View bounds from the last onLayout, not the image; getWidth and getHeight read it, so both
     * are zero before the first layout.
     */
    private Rect mImageRegion = new Rect();

    private GestureDetector mGesDetector;

    private ScaleGestureDetector mScaleGestureDetector;

    /**
     * Extra distance the image edge may travel past the view edge in onScroll before the edge
     * counts as hit; held at zero here.
     */
    private float mOverScrollLimitX = 0;

    private float mOverScrollLimitY = 0;

    /**
     * Set when a pinch begins and cleared on ACTION_UP; while set, single-finger gestures are not
     * detected, so a pinch does not also drag.
     */
    private boolean mZooming = false;

    /**
     * Reset to true on every touch event; onSingleTapUp clears it so the auto-fit on ACTION_UP
     * does not undo a pan or zoom the tap just started.
     */
    private boolean mAutoFit = true;

    private boolean mWaiting;

    private int mInitialScaleType;

    private int mInitialAlignment;


    /**
     * True while horizontal drags belong to the workspace rather than the page; onScroll then pans
     * only vertically.
     */
    private boolean mTouchEventToGallery = false;

    /**
     * Direction of the current handoff, used by onScroll to return control to the page when the
     * drag reverses.
     */
    private boolean mGalleryScrollingToLeft = false;

    private boolean mGalleryScrollingToRight = false;

    private Handler mHandler;

    /**
     * One-shot task run by the next onLayout and then dropped.
     */
    private Runnable mOnLayoutRunnable;

    /**
     * The running pan animation, kept so stopScrolling can cancel it before a new pan or pinch
     * starts.
     */
    private Runnable mPanRunnable;

    /**
     * Outside listener that receives each gesture callback after the built-in handling.
     */
    private GestureDetector.OnGestureListener mGestureListener;

    /**
     * Enables the tap zones handled in onSingleTapUp.
     */
    private boolean mTouchControlEnabled = true;


    /**
     * When true, dispatchTouchEvent leaves events unconsumed and does no panning or zooming.
     */
    private boolean mIsDispatchTouchEventToChild = false;

    public PageContentHelper(Context context, PageReader reader, PageContent pageView) {
        this(context, reader, pageView, null);
    }

    public PageContentHelper(Context context, PageReader reader, PageContent pageView,
            GestureDetector.OnGestureListener gestureLisener) {
        mReader = reader;
        mWorkspace = mReader.getWorkspace();
        mContentView = pageView;

        mGesDetector = new GestureDetector(context, new SingleFingerGestureListener());
        mScaleGestureDetector = new ScaleGestureDetector(context, new MyScaleGestureListener());

        mOverScrollLimitX = 0;
        mOverScrollLimitY = 0;

        mHandler = new Handler();

        mGestureListener = gestureLisener;
    }

    public int getWidth() {
        return mImageRegion.width();
    }

    public int getHeight() {
        return mImageRegion.height();
    }

    /**
     * Stores the bounds, runs any pending one-shot task, then reapplies scale and alignment, so
     * every layout pass resets the user's zoom and position. The task is cleared before it runs so
     * a layout it triggers cannot run it again.
     */
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        mImageRegion.set(left, top, right, bottom);

        if (mOnLayoutRunnable != null) {
            final Runnable r = mOnLayoutRunnable;
            mOnLayoutRunnable = null;
            r.run();
        }

        initialScale();
        initialAlign();
    }

    /**
     * Returns false without handling when events go to a child; otherwise always consumes them.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        if(mIsDispatchTouchEventToChild){
            return false;
        }
        onTouchEvent(event);
        return true;
    }

    /**
     * The gesture detector runs before the switch, so callbacks fired by this event (such as
     * onSingleTapUp on ACTION_UP) have already set mAutoFit and the handoff flags by the time the
     * switch reads them.
     */
    public boolean onTouchEvent(MotionEvent event) {
        mAutoFit = true;
        final int action = event.getAction();
        // The pinch detector is skipped while a drag belongs to the workspace, so a second finger
        // cannot zoom the page mid page-swipe.
        if (!mTouchEventToGallery) {
            if (mContentView != null) {
                mScaleGestureDetector.onTouchEvent(event);
            }
        }
        if (!mZooming) {
            mGesDetector.onTouchEvent(event);
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                break;
            }
            // End of gesture: the workspace gets the up event, the handoff and zoom flags are
            // cleared, the reader lock state is refreshed, and the page snaps to a fit unless a
            // tap turned auto-fit off.
            case MotionEvent.ACTION_UP: {
                mWorkspace.triggerTouchEvent(event);
                mTouchEventToGallery = false;
                mReader.refreshReaderLockState();
                mZooming = false;

                if (mAutoFit)
                    autoFitScreen();

                break;

            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
                mWorkspace.triggerTouchEvent(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_2_DOWN:
            case MotionEvent.ACTION_MOVE:
            default: {
                // During a handoff, moves go to the workspace; otherwise any down event the
                // workspace still holds is discarded so it cannot start a page swipe later.
                if (mTouchEventToGallery && !mZooming) {
                    mWorkspace.triggerTouchEvent(event);
                } else if (!mTouchEventToGallery) {
                    if (mWorkspace.isTouchEventHaveActionDown()) {
                        mWorkspace.clearActionDownEvent();
                    }
                }
            }
        }
        return true;
    }



    public void setWaiting(boolean waiting) {
        mWaiting = waiting;
    }

    public boolean isWaiting() {
        return mWaiting;
    }

    /**
     * Snaps the scale to the two fit scales. Example with fit-height 0.8 and fit-width 1.2: scale
     * 0.7 animates to 0.8 and centres; scale 1.0 animates to 1.2; scale 1.5 keeps its zoom and
     * only pans to close gaps at the edges. Zoom and pan animations start together and run for 150
     * ms.
     */
    public void autoFitScreen() {
        if (mContentView != null) {

            final float currentScale = mContentView.getScale();
            final float minScale = Math.min(mContentView.getFitHeightScale(),
                    mContentView.getFitWidthScale());
            final float maxScale = Math.max(mContentView.getFitHeightScale(),
                    mContentView.getFitWidthScale());

            if (currentScale <= minScale) {
                zoomTo(minScale, getCenterX(), getCenterY(), 150);
                PageContentHelper.this.panToCenter(150);
            } else if (currentScale < maxScale) {
                zoomTo(maxScale, getCenterX(), getCenterY(), 150);
                PageContentHelper.this.panToCenter(150);
            } else {
                final RectF rect = mContentView.getImageRegion();
                float targetX = rect.centerX();
                float targetY = rect.centerY();
                boolean needPan = false;
                // A gap on one side shifts the target centre by its width. Example: left = 30
                // moves the centre 30 px left so the left edge lands at 0; right = 1000 in a 1080
                // px view moves it 80 px right.
                if (rect.left > 0) {
                    needPan = true;
                    targetX -= rect.left;

                } else if (rect.right < mContentView.getWidth()) {
                    needPan = true;
                    targetX -= rect.right - mContentView.getWidth();
                }


                if (rect.top > 0) {
                    needPan = true;
                    targetY -= rect.top;
                } else if (rect.bottom < mContentView.getHeight()) {
                    needPan = true;
                    targetY -= rect.bottom - mContentView.getHeight();
                }
                if (needPan) {
                    panTo(targetX, targetY, 150);
                }
            }
        }
    }

    /**
     * Only pans, animating the image's left edge to the view's left edge; the scale does not
     * change.
     */
    public void scaleToLeft(long duration) {
        panToLeft(duration);
    }

    public void scaleToRight(long duration) {
        panToRight(duration);
    }

    /**
     * Counts the left edge as reached within 5 px; with no content view it reports true, so taps
     * move to the previous page.
     */
    public boolean isOverLeft() {
        if (mContentView != null) {
            final RectF rect = mContentView.getImageRegion();
            return (rect.left >= -5) ? true : false;
        }
        return true;
    }

    /**
     * Same 5 px tolerance against the content view's width; true when there is no content view.
     */
    public boolean isOverRight() {
        if (mContentView != null) {
            final RectF rect = mContentView.getImageRegion();
            if ((rect.right - mContentView.getWidth()) <= 5) {
                return true;
            } else {
                return false;
            }

        }
        return true;
    }

    public void setDefaultScaleType(int type) {
        mInitialScaleType = type;
    }

    protected int getDefaultScaleType() {
        return mInitialScaleType;
    }

    public void clear() {
        if (mContentView != null)
            mContentView.clear();
    }

    public PageContent getContentView() {
        return mContentView;
    }

    public View getView() {
        return mContentView.getView();
    }


    public void setDefaultAlignment(int type) {
        mInitialAlignment = type;
    }

    protected int getDefaultAlignment() {
        return mInitialAlignment;
    }

    public float getCenterX() {
        return (mContentView == null ? 0 : (float) mContentView.getWidth() / 2);
    }

    public float getCenterY() {
        return (mContentView == null ? 0 : (float) mContentView.getHeight() / 2);
    }

    /**
     * Instant pan that moves the image centre to the absolute point (x, y) by panning by its
     * distance from the current centre.
     */
    public void panTo(final float x, final float y) {
        if (mContentView != null) {
            RectF rect = mContentView.getImageRegion();
            mContentView.panBy(x - rect.centerX(), y - rect.centerY());
        }
    }

    /**
     * Moves the image centre linearly from where it starts to (x, y), one step per Handler frame.
     * Each step uses the absolute panTo, so the path stays right even if the image moves for
     * another reason; the last frame pans exactly onto the target. Any pan already running is
     * cancelled first, so only one pan animates at a time.
     */
    public void panTo(final float x, final float y, final long duration) {
        if (mContentView != null) {
            final long cStartTime = System.currentTimeMillis();
            final RectF rect = mContentView.getImageRegion();
            final float originOffsetX = rect.centerX();
            final float originOffsetY = rect.centerY();

            stopScrolling();
            mPanRunnable = new Runnable() {
                public void run() {
                    final long now = System.currentTimeMillis();
                    final long currentMs = Math.min(duration, now - cStartTime);

                    // Example for a 150 ms pan from centre 500 to 800: at 50 ms progress is 1/3
                    // and the centre is placed at 600.
                    final float progress = (float) currentMs / duration;
                    if (currentMs < duration) {
                        final float newX = originOffsetX + (x - originOffsetX) * progress;
                        final float newY = originOffsetY + (y - originOffsetY) * progress;
                        panTo(newX, newY);
                        mHandler.post(this);
                    } else {
                        final RectF newRect = mContentView.getImageRegion();
                        mContentView.panBy((x - newRect.centerX()), y - newRect.centerY());
                    }
                }
            };
            mHandler.post(mPanRunnable);
        }
    }

    /**
     * Turns a relative offset into an absolute target for the animated panTo.
     */
    public void panBy(final float x, final float y, final long duration) {
        if (mContentView != null) {
            final RectF rect = mContentView.getImageRegion();
            final float originOffsetX = rect.centerX();
            final float originOffsetY = rect.centerY();

            panTo(originOffsetX + x, originOffsetY + y, duration);
        }
    }

    public void panToCenter(final long duration) {
        panTo(getCenterX(), getCenterY(), duration);
    }

    public void panToLeft() {
        if (mContentView != null) {
            RectF rect = mContentView.getImageRegion();
            mContentView.panBy(-rect.left, 0);
        }
    }

    /**
     * Pans so the image's right edge meets the right of the layout bounds.
     */
    public void panToRight() {
        if (mContentView != null) {
            final RectF rect = mContentView.getImageRegion();
            mContentView.panBy(getWidth() - rect.right, 0);
        }
    }

    public void panToLeft(long duration) {
        if (mContentView != null) {
            final RectF rect = mContentView.getImageRegion();
            panBy(-rect.left, 0, duration);
        }
    }

    public void panToRight(final long duration) {
        if (mContentView != null) {
            final RectF rect = mContentView.getImageRegion();
            panBy(getWidth() - rect.right, 0, duration);
        }
    }

    public void panToTop() {
        if (mContentView != null) {
            final RectF rect = mContentView.getImageRegion();
            mContentView.panBy(0, -rect.top);
        }
    }


    /**
     * Animates the scale linearly around (x, y). deltaScale is the change per millisecond: from
     * 1.0 to 2.5 over 150 ms it is 0.01, so at 75 ms the scale is 1.75. currentMs is clamped to
     * duration, so the last frame lands exactly on factor. These runnables are not tracked, so
     * stopScrolling does not halt them.
     */
    public void zoomTo(final float factor, final float x, final float y, final float duration) {
        if (mContentView != null) {
            final float deltaScale = (factor - mContentView.getScale()) / duration;

            final float cStartScale = mContentView.getScale();
            final long cStartTime = System.currentTimeMillis();
            mHandler.post(new Runnable() {
                public void run() {
                    long now = System.currentTimeMillis();
                    final float currentMs = Math.min(duration, now - cStartTime);
                    float targetScale = deltaScale * currentMs;
                    targetScale += cStartScale;
                    mContentView.zoomTo(targetScale, x, y);
                    if (currentMs < duration)
                        mHandler.post(this);
                }
            });
        }
    }

    /**
     * Cancels only the current pan animation; zoom animations keep running.
     */
    public void stopScrolling() {
        if (mPanRunnable != null)
            mHandler.removeCallbacks(mPanRunnable);
    }

    /**
     * AUTO picks fit width only when the view is landscape-or-square and the image
     * portrait-or-square, otherwise fit height; FIT_SCREEN_INSIDE takes the smaller fit scale and
     * FIT_SCREEN_CORP the larger. Other values, NONE among them, do nothing.
     */
    public void initialScale() {
        if (mContentView != null) {
            switch (mInitialScaleType) {
                case Scale.AUTO:
                    final RectF loadedRect = mContentView.getImageRegion();
                    if (getWidth() >= getHeight() && loadedRect.width() <= loadedRect.height()) {
                        fitWidth();
                    } else {
                        fitHeight();
                    }
                    break;

                case Scale.FIT_SCREEN_INSIDE:
                    mContentView.zoomTo(
                            Math.min(mContentView.getFitHeightScale(), mContentView.getFitWidthScale()),
                            getCenterX(), getCenterY());
                    panTo(getCenterX(), getCenterY());
                    break;
                case Scale.FIT_SCREEN_CORP:
                    mContentView.zoomTo(
                            Math.max(mContentView.getFitHeightScale(), mContentView.getFitWidthScale()),
                            getCenterX(), getCenterY());
                    panTo(getCenterX(), getCenterY());
                    break;

                case Scale.FIT_HEIGHT:
                    fitHeight();
                    break;
                case Scale.FIT_WIDTH:
                    fitWidth();
                    break;
            }
        }
    }

    /**
     * Alignment 1 pans to the left edge and 2 to the right edge, each only when the image is wider
     * than the layout bounds; other values leave x alone. Independently, an image taller than the
     * bounds is pinned to its top.
     */
    public void initialAlign() {
        if (mContentView != null) {
            final RectF loadedRect = mContentView.getImageRegion();

            switch (mInitialAlignment) {
                case 1:
                    if (loadedRect.width() > getWidth()) {
                        panToLeft();
                    }
                    break;
                case 2:
                    if (loadedRect.width() > getWidth()) {
                        panToRight();
                    }
                    break;
            }

            if (loadedRect.height() > getHeight()) {
                panToTop();
            }

        }
    }

    /**
     * Animated form of fitHeight: the zoom and the centring pan start together and share the
     * duration.
     */
    public void fitHeight(long duration) {
        zoomTo(mContentView.getFitHeightScale(), getCenterX(), getCenterY(), duration);
        panTo(getCenterX(), getCenterY(), duration);
    }

    public void fitHeight() {
        if (mContentView != null) {
            mContentView.zoomTo(mContentView.getFitHeightScale(), getCenterX(), getCenterY());
            panTo(getCenterX(), getCenterY());
        }
    }

    public void fitWidth(long duration) {
        zoomTo(mContentView.getFitWidthScale(), getCenterX(), getCenterY(), duration);
        panTo(getCenterX(), getCenterY(), duration);
    }

    public void fitWidth() {
        if (mContentView != null) {
            mContentView.zoomTo(mContentView.getFitWidthScale(), getCenterX(), getCenterY());
            panTo(getCenterX(), getCenterY());
        }
    }

    public boolean isDispatchTouchEventToChild() {
        return mIsDispatchTouchEventToChild;
    }

    public void setDispatchTouchEventToChild(boolean isDispatchTouchEventToChild) {
        this.mIsDispatchTouchEventToChild = isDispatchTouchEventToChild;
    }

    public void setOnGestureListener(GestureDetector.OnGestureListener onGestureListener) {
        this.mGestureListener = onGestureListener;
    }

    public void setBuiltInTouchControlEnabled(boolean enabled) {
        this.mTouchControlEnabled = enabled;
    }



    /**
     * Pinch handler: moving the focus point drags the page, and the scale factors are combined
     * into one running scale.
     */
    private class MyScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
        /**
         * Scale at onScaleBegin multiplied by every factor since. Example: start 1.0, factors 1.1
         * then 1.2 give 1.32.
         */
        private float mScale;

        private float prePosX;
        private float prePosY;

        public boolean onScale(ScaleGestureDetector detector) {
            float posX = detector.getFocusX();
            float posY = detector.getFocusY();

            // Panning by the focus movement since the last call lets a two-finger drag move the
            // page while zooming.
            mContentView.panBy(posX - prePosX, posY - prePosY);

            prePosX = posX;
            prePosY = posY;

            final RectF imageRegion = mContentView.getImageRegion();

            // A focus outside the image would zoom around empty space, so the image centre is used
            // instead.
            if (!imageRegion.contains(posX, posY)) {
                posX = imageRegion.centerX();
                posY = imageRegion.centerY();
            }

            mScale = mScale * detector.getScaleFactor();

            mContentView.zoomTo(mScale, posX, posY);

            return true;
        }

        /**
         * Cancels any running pan so it does not fight the pinch, and records the starting scale
         * and focus.
         */
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mScale = mContentView.getScale();
            stopScrolling();
            mZooming = true;

            prePosX = detector.getFocusX();
            prePosY = detector.getFocusY();

            return true;
        }

        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }

    private class SingleFingerGestureListener implements GestureDetector.OnGestureListener {
        /**
         * dx and dy are the distances the finger moved since the last call with the sign reversed,
         * so content moves by -dx, -dy. overLeft and overRight are where the edges would land
         * after this step: overLeft > 0 leaves a gap on the left, overRight < 0 a gap on the
         * right.
         */
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
            if (mContentView == null) {
                mTouchEventToGallery = true;
                return false;
            } else {
                final RectF imageRegion = mContentView.getImageRegion();

                float deltaX = -dx;
                float deltaY = -dy;

                final float overLeft = imageRegion.left - dx - mOverScrollLimitX;
                final float overRight = imageRegion.right + mOverScrollLimitX - dx
                        - mContentView.getWidth();

                final boolean hitLeftEdge = (overLeft > 0);
                final boolean hitRightEdge = (overRight < 0);

                // During a handoff the page does not move sideways. Control returns to the page
                // when the drag reverses direction and the workspace position is back at or past
                // the current screen.
                if (mTouchEventToGallery) {
                    final int currentScreen = mWorkspace.getCurrentScreen();
                    final float currentFraction = mWorkspace.getCurrentScreenFraction();
                    if ((currentFraction <= currentScreen && mGalleryScrollingToRight && dx < 0)
                            || (currentFraction >= currentScreen && mGalleryScrollingToLeft && dx > 0)) {
                        mTouchEventToGallery = false;
                        mGalleryScrollingToLeft = false;
                        mGalleryScrollingToRight = false;
                        mReader.refreshReaderLockState();
                    }
                    deltaX = 0;
                } else {
                    // once the page edge is reached, horizontal scrolling is handed to the workspace
                    final int offset = mContentView.getWidth() - (int) (imageRegion.width());
                    // The image at least fills the width (within 5 px). Example: left = -10 and dx
                    // = -30 give overLeft = 20, so deltaX becomes 30 - 20 = 10, leaving the edge
                    // exactly at 0, and further dragging goes to the workspace.
                    if (offset <= 5) {
                        if (hitLeftEdge && !hitRightEdge) {
                            if (dx < 0) {
                                deltaX -= overLeft;

                                mTouchEventToGallery = true;

                                mGalleryScrollingToLeft = true;
                                mWorkspace.lockScrollingRight();
                            }
                        } else if (hitRightEdge && !hitLeftEdge) {
                            if (dx > 0) {
                                deltaX -= overRight;

                                mTouchEventToGallery = true;
                                mGalleryScrollingToRight = true;
                                mWorkspace.lockScrollingLeft();
                            }
                        } else {
                            mTouchEventToGallery = false;
                            mGalleryScrollingToRight = false;
                            mGalleryScrollingToLeft = false;
                        }
                    } else {
                        // An image narrower than the view cannot pan sideways, so every horizontal
                        // drag goes to the workspace.
                        deltaX = 0;
                        mTouchEventToGallery = true;
                    }
                }

                final float overTop = imageRegion.top - dy - mOverScrollLimitY;
                final float overBottom = imageRegion.bottom + mOverScrollLimitY - dy
                        - mContentView.getHeight();

                final boolean hitTopEdge = (overTop >= 0);
                final boolean hitBottomEdge = (overBottom <= 0);

                // Vertical drags are clamped so an edge stops at the view edge; an image shorter
                // than the view (by more than 5 px) does not move vertically.
                final int diff = mContentView.getHeight() - (int) imageRegion.height();
                if (diff <= 5) {
                    if (hitTopEdge && dy < 0) {
                        deltaY -= overTop;
                    } else if (hitBottomEdge && dy > 0) {
                        deltaY -= overBottom;
                    }
                } else {
                    deltaY = 0;
                }
                mContentView.panBy(deltaX, deltaY);

                // The outside listener sees the raw distances, not the clamped ones.
                if (mGestureListener != null) {
                    mGestureListener.onScroll(e1, e2, dx, dy);
                }
                return true;
            }
        }

        public boolean onDown(MotionEvent e) {
            if (mTouchControlEnabled) {
                final int y = (int) e.getY();
                final int x = (int) e.getX();
                final int height = getHeight();
                final int width = getWidth();
                if (y < (height * 6 / 7) && y > (height / 7)) {
                    if (x > (width * 5 / 7) || x < (width * 2 / 7)) {
                    }
                }
            }

            if (mGestureListener != null) {
                mGestureListener.onDown(e);
            }

            return true;
        }

        /**
         * Only forwards to the outside listener; always reports the fling as not handled.
         */
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (mGestureListener != null) {
                mGestureListener.onFling(e1, e2, velocityX, velocityY);
            }

            return false;
        }

        public void onLongPress(MotionEvent e) {
            if (mGestureListener != null) {
                mGestureListener.onLongPress(e);
            }
        }

        public void onShowPress(MotionEvent e) {
            if (mGestureListener != null) {
                mGestureListener.onShowPress(e);
            }
        }

        /**
         * Taps in the band between 1/7 and 6/7 of the height act by zone. The left 2/7 goes to the
         * previous page when the left edge is showing, otherwise pans to it; the right 2/7 mirrors
         * this. The middle zooms by 1.6, in for the upper half and out for the lower half.
         * Example: a 700 px height gives a band from 100 to 600.
         */
        public boolean onSingleTapUp(MotionEvent e) {

            final int x = (int) e.getX();
            final int y = (int) e.getY();
            final int width = PageContentHelper.this.getWidth();
            final int height = PageContentHelper.this.getHeight();

            if (mTouchControlEnabled) {
                if (y < (height * 6 / 7) && y > height / 7) {
                    if (x <= width * 2 / 7) {
                        if (isOverLeft()) {
                            mReader.scrollLeft();
                        } else {
                            PageContentHelper.this.scaleToLeft(150);
                            mAutoFit = false;
                        }
                    } else if (x >= width * 5 / 7) {
                        if (isOverRight()) {
                            mReader.scrollRight();
                        } else {
                            PageContentHelper.this.scaleToRight(150);
                            mAutoFit = false;
                        }
                    } else {
                        mAutoFit = false;
                        if (mContentView != null) {
                            float zoom_out_scale = 1.6f;

                            float currentScale = mContentView.getScale();
                            final float minScale = Math.min(mContentView.getFitHeightScale(),
                                    mContentView.getFitWidthScale());

                            // Example: scale 1.0 with smaller fit scale 0.8: a lower tap gives
                            // 0.625, which is clamped to 0.8; an upper tap gives 1.6.
                            if (y >= height / 2) {
                                zoom_out_scale = currentScale / zoom_out_scale;
                            } else {
                                zoom_out_scale = currentScale * zoom_out_scale;

                            }
                            if (zoom_out_scale <= minScale) {
                                zoomTo(minScale, getCenterX(), getCenterY(), 150);
                            } else {
                                zoomTo(zoom_out_scale, getCenterX(), getCenterY(), 150);
                            }
                        }
                    }
                }
            }

            if (mGestureListener != null) {
                mGestureListener.onSingleTapUp(e);
            }

            return false;
        }
    }

}
