package com.alderix.otg.utils.ext.utils.reader;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * A row of full-size screens side by side. The user drags or flings between them and on release
 * the workspace snaps to the nearest screen. Screen i lies at scroll position i * width, so the
 * scroll position divided by the width is the current screen fraction.
 */
public class Workspace extends ViewGroup {
    private static final int INVALID_SCREEN = -1;

    /** Fling speed in pixels per second above which a release goes on to the next screen */
    private static final int SNAP_VELOCITY = 600;

    /** Time in ms for a snap over a whole screen; shorter distances take proportionally less */
    private static final int SNAP_DURATION = 300;

    /** Time in ms between two steps of a snap animation, about one frame */
    private static final int FRAME_DELAY = 16;

    protected int mTouchSlop;
    protected int mPagingTouchSlop;

    private int mMaximumVelocity;
    private Scroller mScroller;
    private VelocityTracker mVelocityTracker;

    private int mCurrentScreen;
    private int mNextScreen = INVALID_SCREEN;

    private boolean mIsBeingDragged;
    private float mDownMotionX;
    private float mLastMotionX;

    private boolean mLocked;
    private boolean mLockScrollingLeft;
    private boolean mLockScrollingRight;

    private OnScreenChangeListener mOnScreenChangeListener;
    private OnScrollListener mOnScrollListener;

    /**
     * One step of a snap animation; it posts itself again until the scroller has finished.
     */
    private final Runnable mSnapStep = new Runnable() {
        @Override
        public void run() {
            // computeScrollOffset turns false once the scroller is done or aborted; only then does
            // the listener hear of the change.
            if (mScroller.computeScrollOffset()) {
                scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
                // Posting the next step rather than looping leaves the UI thread free between
                // frames.
                postDelayed(this, FRAME_DELAY);
            } else if (mNextScreen != INVALID_SCREEN) {
                // The snap has ended: the target becomes the current screen.
                mCurrentScreen = mNextScreen;
                mNextScreen = INVALID_SCREEN;
                if (mOnScreenChangeListener != null) {
                    mOnScreenChangeListener.onScreenChanged(getChildAt(mCurrentScreen), mCurrentScreen);
                }
            }
        }
    };

    public Workspace(Context context) {
        super(context);

        mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mPagingTouchSlop = mTouchSlop;
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Every screen gets exactly the size of the workspace.
        final int childWidthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        final int childHeightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); ++i) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int width = right - left;
        final int height = bottom - top;
        for (int i = 0; i < getChildCount(); ++i) {
            getChildAt(i).layout(i * width, 0, (i + 1) * width, height);
        }

        // A new size moves every screen, so the current one (or the one a snap is heading for)
        // is put back in view at once.
        if (changed) {
            // The running snap is aborted first, or it would keep heading for a position worked
            // out from the old width.
            mScroller.abortAnimation();
            // Example: screen 2 in a workspace now 500 wide goes to scroll position 1000.
            scrollTo((mNextScreen != INVALID_SCREEN ? mNextScreen : mCurrentScreen) * width, 0);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(getCurrentScreenFraction());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // ACTION_MASK drops the pointer index that multi-touch events carry.
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mDownMotionX = ev.getX();
                mLastMotionX = mDownMotionX;
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfNeeded(ev.getX());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                break;
        }
        // Returning true takes the gesture away from the child; the rest of it then comes to
        // onTouchEvent.
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The tracker is made on the first event and released on up or cancel.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        final float x = ev.getX();
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mDownMotionX = x;
                mLastMotionX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged) {
                    startDragIfNeeded(x);
                }
                if (mIsBeingDragged) {
                    final int deltaX = (int) (mLastMotionX - x);
                    // Only the whole pixels scrolled are taken off mLastMotionX, so the fraction
                    // lost to the int cast carries into the next move.
                    mLastMotionX -= deltaX;
                    scrollTo(clampScrollX(getScrollX() + deltaX), 0);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    // Units of 1000 give pixels per second, capped at the system's maximum fling
                    // speed.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    final float velocityX = mVelocityTracker.getXVelocity();
                    final float fraction = getCurrentScreenFraction();
                    // Example: at fraction 1.3 a fling right (positive speed) goes to screen 1, a
                    // fling left to screen 2, and a slow release rounds to screen 1.
                    int whichScreen = Math.round(fraction);
                    // A fling goes on to the screen it points at, but never past the part of
                    // the row the drag has uncovered: flinging back returns to the screen it
                    // started from.
                    if (velocityX > SNAP_VELOCITY) {
                        whichScreen = (int) Math.floor(fraction);
                    } else if (velocityX < -SNAP_VELOCITY) {
                        whichScreen = (int) Math.ceil(fraction);
                    }
                    mIsBeingDragged = false;
                    snapToScreen(whichScreen);
                }
                releaseVelocityTracker();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    // A cancelled drag goes back to the screen it started from.
                    snapToScreen(mCurrentScreen);
                }
                releaseVelocityTracker();
                break;
        }
        // Every event is taken, so the down that opens a gesture reaches this view's tracker.
        return true;
    }

    /**
     * A drag starts once the finger has moved more than the paging slop from where it went down,
     * and only while the workspace rests on a screen that is not locked.
     */
    private void startDragIfNeeded(float x) {
        // No drag starts while a snap runs, so a snap's target cannot be changed halfway.
        if (!mLocked && mScroller.isFinished() && mNextScreen == INVALID_SCREEN
                && Math.abs(x - mDownMotionX) > mPagingTouchSlop) {
            mIsBeingDragged = true;
            mLastMotionX = x;
        }
    }

    /**
     * Keeps a drag inside the row, and on the current screen's side that is not locked.
     */
    private int clampScrollX(int scrollX) {
        final int width = getWidth();
        // Example: width 1000, four screens, current screen 2 and left locked: a drag stays within
        // 2000 to 3000.
        final int min = mLockScrollingLeft ? mCurrentScreen * width : 0;
        final int max = mLockScrollingRight ? mCurrentScreen * width : (getChildCount() - 1) * width;
        return Math.max(min, Math.min(max, scrollX));
    }

    private void releaseVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /**
     * Animates to the given screen. A change of screen is announced by onScreenChanging now and
     * by onScreenChanged when the animation ends.
     */
    private void snapToScreen(int whichScreen) {
        // Targets outside the row are clamped to its ends, so scrollLeft on screen 0 snaps back to
        // 0; with no screens the target is 0.
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        if (whichScreen != mCurrentScreen) {
            // mCurrentScreen changes only when the snap ends, in mSnapStep.
            mNextScreen = whichScreen;
            if (mOnScreenChangeListener != null) {
                mOnScreenChangeListener.onScreenChanging(getChildAt(whichScreen), whichScreen);
            }
        }

        final int width = getWidth();
        final int delta = whichScreen * width - getScrollX();
        // Example: 1.5 screens of 1000 px take 450 ms; a zero width makes the jump immediate.
        final int duration = width > 0 ? SNAP_DURATION * Math.abs(delta) / width : 0;
        mScroller.startScroll(getScrollX(), 0, delta, 0, duration);
        // Removing the step first keeps a single chain of steps running when snaps overlap.
        removeCallbacks(mSnapStep);
        post(mSnapStep);
    }

    /**
     * Scroll position in screens, e.g. 1.5 is halfway between screen 1 and screen 2.
     */
    public float getCurrentScreenFraction() {
        final int width = getWidth();
        // Before layout the width is 0, so the current screen is given instead.
        return width > 0 ? (float) getScrollX() / width : mCurrentScreen;
    }

    public int getCurrentScreen() {
        return mCurrentScreen;
    }

    public int getScreenCount() {
        return getChildCount();
    }

    public View getScreenAt(int index) {
        return getChildAt(index);
    }

    /**
     * Shows the given screen at once, without telling the listener.
     */
    public void setCurrentScreen(int whichScreen) {
        setCurrentScreenNow(whichScreen, false);
    }

    /**
     * Shows the given screen at once, ending any snap in progress.
     *
     * @param notify whether the OnScreenChangeListener is told of the change
     */
    public void setCurrentScreenNow(int whichScreen, boolean notify) {
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        mScroller.abortAnimation();
        // With the target cleared, the step still posted finds nothing to announce.
        mNextScreen = INVALID_SCREEN;
        final boolean changed = whichScreen != mCurrentScreen;
        if (notify && changed && mOnScreenChangeListener != null) {
            mOnScreenChangeListener.onScreenChanging(getChildAt(whichScreen), whichScreen);
        }
        mCurrentScreen = whichScreen;
        // The scroll reaches the OnScrollListener through onScrollChanged, whether or not notify
        // is set.
        scrollTo(mCurrentScreen * getWidth(), 0);
        if (notify && changed && mOnScreenChangeListener != null) {
            mOnScreenChangeListener.onScreenChanged(getChildAt(whichScreen), whichScreen);
        }
    }

    /**
     * Animates to the screen on the left, unless the screen or that direction is locked.
     */
    public void scrollLeft() {
        // Waiting for the scroller keeps a second call from starting a snap halfway through the
        // first.
        if (!mLocked && !mLockScrollingLeft && mScroller.isFinished()) {
            snapToScreen(mCurrentScreen - 1);
        }
    }

    /**
     * Animates to the screen on the right, unless the screen or that direction is locked.
     */
    public void scrollRight() {
        if (!mLocked && !mLockScrollingRight && mScroller.isFinished()) {
            snapToScreen(mCurrentScreen + 1);
        }
    }

    /**
     * Adds a screen before the first one. The current screen stays in view.
     */
    public void addViewToFront(View view) {
        addView(view, 0);
        // The index and the scroll both move by one screen so the same screen stays in view;
        // before layout the width is 0 and only the index moves.
        mCurrentScreen++;
        scrollBy(getWidth(), 0);
    }

    public void addViewToBack(View view) {
        addView(view);
    }

    /**
     * Removes the first screen. The current screen stays in view.
     */
    public void removeViewFromFront() {
        removeViewAt(0);
        // The current screen must not be the first one, or the index goes to -1.
        mCurrentScreen--;
        scrollBy(-getWidth(), 0);
    }

    public void removeViewFromBack() {
        removeViewAt(getChildCount() - 1);
    }

    /**
     * Keeps the user from leaving the current screen by dragging or by scrollLeft/scrollRight.
     */
    public void lockCurrentScreen() {
        // Blocks only new drags and scrollLeft/scrollRight; setCurrentScreen still moves.
        mLocked = true;
    }

    public void unlockCurrentScreen() {
        mLocked = false;
    }

    /**
     * Keeps the user from moving toward the screens left of the current one.
     */
    public void lockScrollingLeft() {
        // Also holds a drag's scroll position at or right of the current screen, in clampScrollX.
        mLockScrollingLeft = true;
    }

    public void unlockScrollingLeft() {
        mLockScrollingLeft = false;
    }

    /**
     * Keeps the user from moving toward the screens right of the current one.
     */
    public void lockScrollingRight() {
        mLockScrollingRight = true;
    }

    public void unlockScrollingRight() {
        mLockScrollingRight = false;
    }

    /**
     * @param notify whether the listener is told of the current screen at once
     */
    public void setOnScreenChangeListener(OnScreenChangeListener listener, boolean notify) {
        mOnScreenChangeListener = listener;
        if (mOnScreenChangeListener != null && notify) {
            // With no screens getChildAt gives null as the view.
            mOnScreenChangeListener.onScreenChanged(getChildAt(mCurrentScreen), mCurrentScreen);
        }
    }

    /**
     * @param notify whether the listener is told of the current scroll position at once
     */
    public void setOnScrollListener(OnScrollListener listener, boolean notify) {
        mOnScrollListener = listener;
        if (mOnScrollListener != null && notify) {
            mOnScrollListener.onScroll(getCurrentScreenFraction());
        }
    }

    public interface OnScreenChangeListener {
        /** Called when the workspace starts moving to another screen */
        public void onScreenChanging(View newScreen, int newScreenIndex);

        /** Called when the workspace has come to rest on another screen */
        public void onScreenChanged(View newScreen, int newScreenIndex);
    }

    public interface OnScrollListener {
        /** Called whenever the scroll position changes, in screens (see getCurrentScreenFraction) */
        public void onScroll(float screenFraction);
    }
}
