/*
 * Displays a paged document as a three-screen horizontal strip: the middle screen shows the
 * current page, and the side screens hold its neighbours, filled from a PageAdapter that reports
 * the page count and loads content into views. When a swipe settles on a side screen,
 * onScreenChanged moves the page number and rotates the screens so the current page is in the
 * middle again. It then calls onPageChanged, which updates scroll locks, spinners, adapter
 * preparation and the preloaded neighbour. The per-page loading flags, the current page and the
 * reading direction are shared by the loading, spinner and retry paths. A built-in or registered
 * seek bar follows the page through listener callbacks.
 */
package com.alderix.otg.utils.ext.utils.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alderix.otg.utils.ext.utils.reader.util.AnimUtils;
import com.alderix.otg.utils.ext.utils.reader.util.ReflectionUtils;
import com.alderix.otg.utils.ext.utils.reader.util.UIUtils;

import java.util.Arrays;

public class PageReader extends FrameLayout implements Workspace.OnScreenChangeListener {
    private static final String TAG = "PageReader";
    /**
     * Gates only the debug logs around scrolling and page changes; preparePage and the error paths
     * log regardless.
     */
    private boolean VERBOSE = false;
    /**
     * Initial value of mPrepareCount, the number of pages after the current one that onPageChanged
     * hands to preparePage.
     */
    private static final int DEFAULT_PREPARED_COUNT = 3;

    private PageAdapter mAdapter;
    private PageReaderEventListener mListener;
    private PageReaderEventListener mInternalListener;
    /**
     * One helper per screen, stored in creation order by setupWorkspaceContent. After the screens
     * rotate, this order no longer matches left, middle and right, so code that needs a position
     * uses the getLeft/Middle/RightContentHelper lookups, while loops over this array treat all
     * three alike.
     */
    private PageContentHelper[] mViewHelpers;
    private ReaderWorkspace mWorkspace;
    private BuiltInControl mBuiltInControl;
    /**
     * Once set, this replaces the built-in control in the single mInternalListener slot, so only
     * one of the two receives page and direction updates.
     */
    private SeekBarControl mRegisteredControl;
    private Context mContext;
    private EmptyView mEmptyView;
    /**
     * One flag per page at index page - 1, all true when setAdapter creates the array for a
     * positive count; loadImage sets an entry from its result and onPageError clears it.
     */
    protected boolean[] mIsPageLoading;
    /**
     * True once the side screen holds its page for the current position; onPageChanged and
     * recycleBitmap reset both flags, and starting a drag toward one side resets the other side's
     * flag.
     */
    private boolean mRightImageLoaded;
    private boolean mLeftImageLoaded;
    /**
     * Set while a page change or a programmatic scroll runs, so onInterceptTouchEvent claims
     * ACTION_DOWN and page content gets no taps mid-transition; ACTION_UP and a completed screen
     * change clear it.
     */
    private boolean mLockTouchEvent;
    /**
     * setPrepareCount keeps this equal to mPrepareCount > 0.
     */
    private boolean mIsPreloadNextPage = true;
    private boolean mIsBuiltInControlEnabled = false;
    private boolean mUseDarkSpinner = false;

    private int mPrepareCount = DEFAULT_PREPARED_COUNT;
    /**
     * Negative asks ReaderWorkspace to derive the slop from the system configuration instead of
     * using a fixed value.
     */
    private int mPagingTouchSlope = -1;
    /**
     * These touch and gesture settings are cached so setupWorkspaceContent can apply them to
     * helpers created after the setters were called.
     */
    private boolean mIsBuiltInTouchControlEnabled = true;
    private boolean mIsTouchControlEnabled = true;
    private GestureDetector.OnGestureListener mOnGestureListener = null;
    private CharSequence mRetryMessage = STRING_RETRY;

    // data
    private String mBookName = "";
    /**
     * Clamped into 1..mPageCount when a state is loaded, and reset to 1 for a null state.
     */
    private int mCurrentPage = 1; // starts from 1
    private int mPageCount;
    /**
     * True puts the next page on the right screen (index 2) and makes getReadingDirection report
     * 0; false puts it on the left screen (index 0) and reports 1.
     */
    private boolean mReadingDirectionRight = true;
    private int mInitScaleType = Scale.FIT_SCREEN_INSIDE;

    public PageReader(Context context) {
        super(context);
        mContext = context;

        initViews();
        onCreate();
    }

    public PageReader(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        initViews();
        onCreate();
    }

    /**
     * Called by onPageChanged for pages after the current one, so the adapter can get them ready
     * before display.
     */
    protected void preparePage(int page) {
        if (mAdapter != null) {
            mAdapter.preparePage(page);
        }
        Log.v(TAG, "Prepare page: " + page);
    }

    /**
     * Empty hook run at the end of both constructors after initViews, so an override finds all
     * child views already built.
     */
    protected void onCreate() {
    }

    /**
     * Children are added as empty view, workspace, then seek bar, so the bar draws on top along
     * the bottom. The three PageContainers start with no helper; setupWorkspaceContent attaches
     * them. No screen-change listener is installed here, so no page logic runs before an adapter
     * exists.
     */
    private void initViews() {
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);

        mViewHelpers = new PageContentHelper[3];
        mEmptyView = new EmptyView(mContext);
        addView(mEmptyView, layoutParams);

        mWorkspace = new ReaderWorkspace(mContext);
        mWorkspace.setPagingTouchSlope(mPagingTouchSlope);
        mWorkspace.setOnScreenChangeListener(null, false);
        mWorkspace.setOnScrollListener(new Workspace.OnScrollListener() {
            @Override
            public void onScroll(float screenFraction) {
                onWorkspaceScroll(screenFraction);
            }
        }, false);
        for (int i = 0; i < 3; ++i) {
            mWorkspace.addView(createPageView(null));
        }
        // Index 1 is the resting middle position; indexes 0 and 2 are the left and right
        // neighbours.
        mWorkspace.setCurrentScreen(1);
        addView(mWorkspace, layoutParams);

        mBuiltInControl = new BuiltInControl(mContext);
        mBuiltInControl.addViewTo(this);
        mBuiltInControl.refresh();
        setInternalEventListener(mBuiltInControl, false);
        setBuiltInControlEnabled(mIsBuiltInControlEnabled);

        // The reader stays on the empty view until setAdapter supplies a positive page count.
        setEmpty(true);
    }

    private void setEmpty(boolean isEmpty) {
        if (isEmpty) {
            mEmptyView.setVisibility(View.VISIBLE);
            mWorkspace.setVisibility(View.INVISIBLE);
        } else {
            mEmptyView.setVisibility(View.INVISIBLE);
            mWorkspace.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the layout which is displayed when the PageReader fails to fetch
     * the page from the PageAdapter.
     *
     * @param layoutId the id of the layout
     * @param titleId  the id of the view to display the error message
     * @param buttonId the id of the button
     */
    public void setRetryDialogLayoutResource(int layoutId, int titleId, int buttonId) {
        // Each of the three containers gets its own inflated copy, because an Android view can
        // have only one parent; setRetryView then looks up titleId and buttonId inside each copy.
        LayoutInflater lf = LayoutInflater.from(mContext);
        for (int i = 0; i < 3; ++i) {
            View v = lf.inflate(layoutId, null);
            PageContainer pc = (PageContainer) mWorkspace.getChildAt(i);

            pc.setRetryView(v, titleId, buttonId);
        }
    }

    /**
     * Enables/displays the built-in controller.
     * <p/>
     * You can call hideWidget() to fade the built-in controller out.
     *
     * @param enabled set the value to true to enabled, otherwise not
     */
    public void setBuiltInControlEnabled(boolean enabled) {
        mIsBuiltInControlEnabled = enabled;
        if (mIsBuiltInControlEnabled) {
            mBuiltInControl.show();
        } else {
            mBuiltInControl.hide();
        }
    }

    public void setUseDarkSpinner(boolean useDark) {
        // Runs only on an actual change. The field is set before the loop because createSpinner
        // reads it, and each container's spinner is replaced.
        if (mUseDarkSpinner != useDark) {
            mUseDarkSpinner = useDark;
            for (int i = 0; i < 3; ++i) {
                PageContainer container = (PageContainer) mWorkspace.getChildAt(i);
                container.addSpinner(createSpinner());
            }
        }
    }

    /**
     * Sets the PageAdapter to use as data source for PageReader
     *
     * @param adapter the data source
     * @param state   the state to restore
     */
    public void setAdapter(PageAdapter adapter, ReaderState state) {
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.setReader(this);

            int pageCount = mAdapter.getPageCount();
            mPageCount = pageCount;

            // mPageCount is stored before loadState because loadState clamps the restored page
            // against it. Example: a state on page 15 with a 10-page adapter opens page 10.
            // setupWorkspaceContent must precede refresh, which loads the current page into the
            // middle helper. onPageChanged then preloads and notifies. With zero pages only the
            // empty view shows, and a null adapter changes nothing.
            loadState(state);
            if (pageCount > 0) {
                mIsPageLoading = new boolean[mPageCount];
                Arrays.fill(mIsPageLoading, true);
                setupWorkspaceContent();
                refresh();
                onPageChanged();
                mBuiltInControl.refresh();
                if (mRegisteredControl != null) {
                    mRegisteredControl.refresh();
                }

                setEmpty(false);
            } else {
                setEmpty(true);
            }
        }
    }

    public void setAdapter(PageAdapter adapter) {
        // Passing the current state carries the page, direction, book name and scale over to the
        // new adapter, with the page clamped to the new count.
        setAdapter(adapter, getReaderState());
    }

    /**
     * Gets the set adapter.
     *
     * @return the adapter set or null is not set.
     */
    public PageAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Sets an instance of PageReaderEventListener to handle events triggered by PageReader.
     * The listener is not notified of the current page and reading direction.
     */
    public void setEventListener(PageReaderEventListener listener) {
        setEventListener(listener, false);
    }

    /**
     * With notify true, a listener attached late is told the current page and direction at once.
     */
    public void setEventListener(PageReaderEventListener listener, boolean notify) {
        mListener = listener;
        if (mListener != null && notify) {
            mListener.onPageChanged(mCurrentPage);
            mListener.onReadingDirectionChanged(getReadingDirection());
        }
    }

    public void registerSeekBar(SeekBar seekBar) {
        // Notifying immediately places the new bar on the current page; the refresh that follows
        // also sets its range from the page count.
        mRegisteredControl = new SeekBarControl(this, seekBar);
        setInternalEventListener(mRegisteredControl, true);

        mRegisteredControl.refresh();
    }

    private void setInternalEventListener(PageReaderEventListener listener, boolean notify) {
        mInternalListener = listener;
        if (mInternalListener != null && notify) {
            mInternalListener.onPageChanged(mCurrentPage);
            mInternalListener.onReadingDirectionChanged(getReadingDirection());
        }
    }

    /**
     * Each screen gets a fresh content view from the adapter, configured with the cached scale,
     * touch and gesture settings. The screen-change listener is installed only now, so
     * onScreenChanged never sees screens without helpers.
     */
    private void setupWorkspaceContent() {
        if (mAdapter != null) {
            for (int i = 0; i < 3; ++i) {
                mViewHelpers[i] = mAdapter.createContentView(this).getHelper();
                mViewHelpers[i].setDefaultScaleType(mInitScaleType);
                mViewHelpers[i].setBuiltInTouchControlEnabled(mIsBuiltInTouchControlEnabled);
                mViewHelpers[i].setDispatchTouchEventToChild(!mIsTouchControlEnabled);
                mViewHelpers[i].setOnGestureListener(mOnGestureListener);

                PageContainer container = (PageContainer) mWorkspace.getChildAt(i);
                container.setView(mViewHelpers[i]);
            }
            mWorkspace.setOnScreenChangeListener(this, false);
            mWorkspace.setCurrentScreen(1);
        }
    }

    private PageContainer createPageView(PageContentHelper helper) {
        PageContainer pageContainer = new PageContainer(mContext);
        pageContainer.setView(helper);
        pageContainer.addSpinner(createSpinner());
        return pageContainer;
    }

    /**
     * Tablets get the regular spinner size and other devices the small one; mUseDarkSpinner picks
     * the inverse style. It is indeterminate because no progress value is ever reported to it.
     */
    protected View createSpinner() {
        ProgressBar spinner = null;
        if (UIUtils.isTablet(getContext())) {
            if (mUseDarkSpinner) {
                spinner = new ProgressBar(mContext, null, android.R.attr.progressBarStyleInverse);
            } else {
                spinner = new ProgressBar(mContext, null, android.R.attr.progressBarStyle);
            }
        } else {
            if (mUseDarkSpinner) {
                spinner = new ProgressBar(mContext, null, android.R.attr.progressBarStyleSmallInverse);
            } else {
                spinner = new ProgressBar(mContext, null, android.R.attr.progressBarStyleSmall);
            }
        }
        spinner.setIndeterminate(true);
        return spinner;
    }
    @Override
    public void onScreenChanging(View newScreen, int newScreenIndex) {
        if (VERBOSE) Log.d(TAG, "onScreenChanging index:" + newScreenIndex);

        if (mListener != null) {
            mListener.onPageChanging();
        }
        if (mInternalListener != null) {
            mInternalListener.onPageChanging();
        }

        mWorkspace.lockCurrentScreen();
        mLockTouchEvent = true;
    }

    @Override
    public void onScreenChanged(View newScreen, int newScreenIndex) {
        PageContainer container = (PageContainer) newScreen;

        PageContentHelper contentHelper = container.getHelper();
        // Acts only when all three screens exist. A settle on index 1 changes no page number but
        // still runs onPageChanged and releases the locks.
        if (mWorkspace.getScreenCount() == 3) {
            if (newScreenIndex == 0) {
                if (VERBOSE) Log.v(TAG, "Scrolling to Left: Prev Page: " + mCurrentPage);

                // Settling on the left screen goes one page back when reading right and one page
                // forward when reading left. For example, reading right on page 4 gives page 3. At
                // a boundary the page stays and an error is logged.
                if (mReadingDirectionRight && mCurrentPage > 1) {
                    mCurrentPage--;
                } else if (!mReadingDirectionRight && mCurrentPage < mPageCount) {
                    mCurrentPage++;
                } else {
                    Log.e(TAG, "Gallery page error:" + mCurrentPage);
                }
                // The rightmost view moves to the front, so the screen just reached becomes index
                // 1 and the old middle page becomes the right neighbour; the workspace is then
                // reset to index 1.
                View view = mWorkspace.getChildAt(2);
                mWorkspace.removeViewFromBack();
                mWorkspace.addViewToFront(view);
                mWorkspace.setCurrentScreenNow(1, false);
                // The screen reached usually holds its page already from onWorkspaceScroll. It is
                // loaded here only when that drag-time load did not succeed or preloading is off,
                // using alignment 2 as on the left screen.
                if (!mLeftImageLoaded || !mIsPreloadNextPage) {
                    loadImage(contentHelper, mCurrentPage, 2);
                }
            } else if (newScreenIndex == 2) {
                if (VERBOSE) Log.v(TAG, "Scrolling to Right: Prev Page: " + mCurrentPage);

                // Mirror of the left case: reading right advances one page, reading left goes back
                // one. For example, reading left on page 4 gives page 3.
                if (mReadingDirectionRight && mCurrentPage < mPageCount) {
                    mCurrentPage++;
                } else if (!mReadingDirectionRight && mCurrentPage > 1) {
                    mCurrentPage--;
                } else {
                    Log.e(TAG, "Gallery page error:" + mCurrentPage);
                }
                // The leftmost view moves to the back, so the screen just reached becomes index 1
                // and the old middle page becomes the left neighbour.
                View view = mWorkspace.getChildAt(0);
                mWorkspace.removeViewFromFront();
                mWorkspace.addViewToBack(view);
                mWorkspace.setCurrentScreenNow(1, false);
                if (!mRightImageLoaded || !mIsPreloadNextPage) {
                    loadImage(contentHelper, mCurrentPage, 1);
                }
            }
            // onPageChanged clears both side helpers, including the one that showed the previous
            // page, and preloads only the page after the current one.
            onPageChanged();
            mWorkspace.unlockCurrentScreen();
            mLockTouchEvent = false;
        }

    }

    public void onWorkspaceScroll(float screenFraction) {
        // A fraction strictly between 1 and 2 loads the right screen, and one strictly between 0
        // and 1 loads the left screen; exact values load nothing. Starting toward one side clears
        // the opposite helper and its flag. Example: reading right on page 4, a fraction of 1.3
        // loads page 5 into the right screen with alignment 1.
        if (screenFraction > 1.0f && screenFraction < 2.0f) {
            // A side page loads lazily only once per drag direction. Its flag, set once the
            // adapter has delivered the page, stops it reloading on every scroll tick.
            if (!mRightImageLoaded) {
                if (VERBOSE) Log.v(TAG, "onWorkspaceScroll Right");
                PageContentHelper contentHelper = getRightContentHelper();
                getLeftContentHelper().clear();
                mLeftImageLoaded = false;

                contentHelper.setDefaultAlignment(1);
                if (mReadingDirectionRight) {
                    if (mCurrentPage < mPageCount) {
                        mRightImageLoaded = loadImage(contentHelper, mCurrentPage + 1, 1);
                    } else {
                        Log.e(TAG, "Page Error!!");
                    }
                } else {
                    if (mCurrentPage > 1) {
                        loadImage(contentHelper, mCurrentPage - 1, 1);
                        mRightImageLoaded = true;
                    } else {
                        Log.e(TAG, "Page Error!!");
                    }
                }

            }
        } else if (screenFraction < 1.0f && screenFraction > 0.0f) {
            if (!mLeftImageLoaded) {
                if (VERBOSE) Log.v(TAG, "onWorkspaceScroll Left");
                PageContentHelper contentHelper = getLeftContentHelper();
                getRightContentHelper().clear();
                mRightImageLoaded = false;

                contentHelper.setDefaultAlignment(2);
                if (mReadingDirectionRight) {
                    if (mCurrentPage > 1) {
                        mLeftImageLoaded = loadImage(contentHelper, mCurrentPage - 1, 2);
                    } else {
                        Log.e(TAG, "Page Error!!");
                    }
                } else {
                    if (mCurrentPage < mPageCount) {
                        loadImage(contentHelper, mCurrentPage + 1, 2);
                        mLeftImageLoaded = true;
                    } else {
                        Log.e(TAG, "Page Error!!");
                    }
                }
            }
        }
    }

    /**
     * Restores fields without touching views or notifying listeners. A page at or above the count
     * becomes the count and one below 1 becomes 1; for example, 0 becomes 1 and 12 of 10 becomes
     * 10. Direction 0 means reading right and any other value reading left. A null state resets
     * only the page.
     */
    private void loadState(ReaderState state) {
        if (state != null) {
            mCurrentPage = state.currentPage;
            mReadingDirectionRight = (state.direction == 0);
            mBookName = state.bookName;
            mInitScaleType = state.initialScaleType;
            if (mCurrentPage >= mPageCount) {
                mCurrentPage = mPageCount;
            } else if (mCurrentPage < 1) {
                mCurrentPage = 1;
            }

        } else {
            mCurrentPage = 1;
        }
    }

    /**
     * Convenience method to apply values from another reader state object to this
     * object.
     *
     * @param state The state
     */
    public void loadReaderState(ReaderState state) {
        // Unlike loadState, this goes through the public setters, so content reloads and listeners
        // hear the direction; setPage ignores an out-of-range page, leaving the current one.
        if (state != null) {
            setPage(state.currentPage);
            setReadingDirection(state.direction);
            setBookName(state.bookName);
            setDefaultScale(state.initialScaleType);
        }
    }

    /**
     * Clears all three helpers and lets the adapter release each content view; null entries,
     * present before setupWorkspaceContent, are skipped. Resetting the side flags makes the next
     * drag or page change reload the neighbours.
     */
    public void recycleBitmap() {
        for (PageContentHelper iv : mViewHelpers) {
            if (iv != null) {
                iv.clear();
                if (mAdapter != null) {
                    mAdapter.onClearContent(iv.getContentView());
                }
            }
        }

        mRightImageLoaded = false;
        mLeftImageLoaded = false;
    }

    /**
     * Returns true only when the page is within 1..mPageCount, an adapter exists and its
     * loadContent returns true. The spinner is shown before the call; the spinner and retry view
     * are hidden only on success. Both go through getPageContainer, so a page not adjacent to the
     * current one touches no container.
     */
    private boolean loadImage(PageContentHelper viewHelper, int page, int alignment) {
        boolean result = false;
        if (page < 1 || page > mPageCount) {
            result = false;
        } else {
            viewHelper.setDefaultAlignment(alignment);
            showSpinner(page);
            if (mAdapter != null) {
                result = mAdapter.loadContent(viewHelper.getContentView(), page);
            }
            if (result) {
                hideSpinner(page);
                hideRetryView(page);
            }
            // The index is page - 1 because pages start from 1. A result of false here leaves the
            // spinner showing, and the page loading, until a later load delivers it or onPageError
            // handles the page.
            mIsPageLoading[page - 1] = !result;
        }
        return result;
    }

    /**
     * Locks or unlocks scrolling depending on the current page and reading direction.
     */
    public void refreshReaderLockState() {
        // Blocks the swipe that would pass the first or last page. Reading right, the last page
        // locks right and page 1 locks left; reading left, the sides swap. For example, reading
        // left on page 10 of 10 locks left and leaves right open. The final check locks both sides
        // for a one-page document, since each branch above locks only one.
        if (VERBOSE) Log.v(TAG, "Refresh scroll lock");
        if (mReadingDirectionRight) {
            if (mCurrentPage >= mPageCount) {
                mWorkspace.lockScrollingRight();
                mWorkspace.unlockScrollingLeft();
            } else if (mCurrentPage <= 1) {
                mWorkspace.lockScrollingLeft();
                mWorkspace.unlockScrollingRight();
            } else {
                mWorkspace.unlockScrollingLeft();
                mWorkspace.unlockScrollingRight();
            }
        } else {
            if (mCurrentPage <= 1) {
                mWorkspace.lockScrollingRight();
                mWorkspace.unlockScrollingLeft();
            } else if (mCurrentPage >= mPageCount){
                mWorkspace.lockScrollingLeft();
                mWorkspace.unlockScrollingRight();
            } else {
                mWorkspace.unlockScrollingLeft();
                mWorkspace.unlockScrollingRight();
            }
        }

        if (mCurrentPage == mPageCount && mCurrentPage == 1) {
            mWorkspace.lockScrollingRight();
            mWorkspace.lockScrollingLeft();
        }
    }

    /**
     * The scroll locks and spinner follow the new page first. Adapter preparation then runs from
     * the farthest page down to the nearest; for example, page 2 of 10 with a prepare count of 3
     * prepares pages 5, 4 and 3. Listeners are notified last, after the views reflect the page.
     */
    private void onPageChanged() {
        if (VERBOSE) Log.v(TAG, "onPageChanged: Page " + mCurrentPage);
        refreshReaderLockState();
        if (isCurrentPageLoading()) {
            showSpinner(mCurrentPage);
        } else {
            hideSpinner(mCurrentPage);
        }

        for (int i = Math.min(mPageCount, mCurrentPage + mPrepareCount); i > mCurrentPage; --i) {
            preparePage(i);
        }

        getLeftContentHelper().clear();
        getRightContentHelper().clear();
        mRightImageLoaded = false;
        mLeftImageLoaded = false;
        // Preloading needs a following page. It goes to the right screen with alignment 1 when
        // reading right and to the left screen with alignment 2 otherwise, matching
        // getPageContainer; the previous page waits for a drag toward it.
        if (mCurrentPage < mPageCount && mIsPreloadNextPage) {
            if (mReadingDirectionRight) {
                mRightImageLoaded = loadImage(getRightContentHelper(), mCurrentPage + 1, 1);
            } else {
                mLeftImageLoaded = loadImage(getLeftContentHelper(), mCurrentPage + 1, 2);
            }
        }
        if (mListener != null) {
            mListener.onPageChanged(mCurrentPage);
        }
        if (mInternalListener != null) {
            mInternalListener.onPageChanged(mCurrentPage);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                result = mLockTouchEvent;
                break;
            case MotionEvent.ACTION_UP:
                mLockTouchEvent = false;
                break;
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                mLockTouchEvent = false;
                break;
        }
        return true;
    }

    /*
     * Notify important events during the content loading phase.
     */
    void notifyPageError(int page, int errorCode) {
        onPageError(page, errorCode);
    }

    /*
     * Fire listeners if there is any error in page loading.
     */
    protected void onPageError(int page, int errorCode) {
        // page must lie within 1..mPageCount because it indexes mIsPageLoading directly. Clearing
        // the flag stops isCurrentPageLoading from reporting the page. The spinner and retry view
        // change only if the page is current or adjacent, and listeners are told after the views.
        mIsPageLoading[page - 1] = false;
        hideSpinner(page);
        showRetryView(page);
        if (mListener != null) {
            mListener.onPageError(page, errorCode);
        }
        if (mInternalListener != null) {
            mInternalListener.onPageError(page, errorCode);
        }
    }

    private PageContentHelper getLeftContentHelper() {
        // Looks up by screen position, so after rotations this need not be mViewHelpers[0]; it
        // returns null before setupWorkspaceContent has attached helpers.
        PageContainer container = (PageContainer) mWorkspace.getScreenAt(0);
        return container.getHelper();
    }

    private PageContentHelper getRightContentHelper() {
        PageContainer container = (PageContainer) mWorkspace.getScreenAt(2);
        return container.getHelper();
    }

    private PageContentHelper getMiddleContentHelper() {
        PageContainer container = (PageContainer) mWorkspace.getScreenAt(1);
        return container.getHelper();
    }

    /**
     * Checks if the current page is still loading.
     */
    public boolean isCurrentPageLoading() {
        // With no pages every page number is out of range, so the check also keeps the array,
        // which is never created for zero pages, from being read; such cases log and answer false.
        boolean isLoading = false;
        if (mCurrentPage < 1 || mCurrentPage > mPageCount) {
            Log.e(TAG, "Array index out of bounds error:" + mCurrentPage);
        } else {
            isLoading = mIsPageLoading[mCurrentPage - 1];
        }
        return isLoading;
    }

    /**
     * Jumps to the given page if it is within range and reloads its content.
     */
    public void setPage(int target) {
        // Pages outside 1..mPageCount are ignored silently. All content is cleared first so no
        // stale neighbour shows; then the target loads into the middle screen and onPageChanged
        // preloads and notifies, with no scroll animation.
        if (target <= mPageCount && target >= 1) {
            recycleBitmap();
            mCurrentPage = target;
            refresh();
            onPageChanged();
        }
    }

    /**
     * Refreshes the current page being displayed.
     * You can call this method if you modify the bitmap currently displayed,
     * e.g., draw on the bitmap or change the brightness of the bitmap currently.
     */
    public void refresh() {
        if (mPageCount > 0) {
            // Alignment 1 when reading right and 2 when reading left, the same values loadImage
            // uses for the right and left screens.
            int i = mReadingDirectionRight ? 1 : 2;
            loadImage(getMiddleContentHelper(), mCurrentPage, i);
        }
    }

    /* --- Default scale type --- */
    public void setDefaultScale(int type) {
        // The type is always stored for helpers created later, but it is pushed to existing
        // helpers and reapplied only when pages exist, since mViewHelpers holds nulls before
        // setupWorkspaceContent.
        mInitScaleType = type;
        if (mPageCount > 0) {
            for (int i = 0; i < 3; ++i) {
                mViewHelpers[i].setDefaultScaleType(mInitScaleType);
                mViewHelpers[i].initialScale();
            }
        }
    }

    public int getDefaultScale() {
        return mInitScaleType;
    }

    public void setPrepareCount(int count) {
        // A count of 0 or less also turns off neighbour preloading, and the loop in onPageChanged
        // then runs no iterations, so neighbours load only when a drag starts toward them.
        mPrepareCount = count;
        mIsPreloadNextPage = count > 0;
    }

    /**
     * Scroll to the next right page
     */
    public void scrollRight() {
        // At the last page when reading right, or page 1 when reading left, nothing scrolls and
        // the touch lock is released. Otherwise the workspace scrolls and the lock holds until
        // onScreenChanged completes the change.
        if (mReadingDirectionRight && mCurrentPage >= mPageCount) {
            mCurrentPage = mPageCount;
            mLockTouchEvent = false;
        } else if (!mReadingDirectionRight && mCurrentPage <= 1) {
            mCurrentPage = 1;
            mLockTouchEvent = false;
        } else {
            mWorkspace.scrollRight();
            mLockTouchEvent = true;
        }
    }

    /**
     * Scroll to the next left page
     */
    public void scrollLeft() {
        // Mirror of scrollRight: page 1 when reading right, or the last page when reading left,
        // ends without scrolling.
        if (!mReadingDirectionRight && mCurrentPage >= mPageCount) {
            mCurrentPage = mPageCount;
            mLockTouchEvent = false;
        } else if (mReadingDirectionRight && mCurrentPage <= 1) {
            mCurrentPage = 1;
            mLockTouchEvent = false;
        } else {
            mWorkspace.scrollLeft();
            mLockTouchEvent = true;
        }
    }

    public ReaderWorkspace getWorkspace() {
        return mWorkspace;
    }

    public void changeReadingDirection() {
        // Only the flag and the listeners change here; loaded neighbours and scroll locks follow
        // the new direction the next time onPageChanged runs.
        mReadingDirectionRight = !mReadingDirectionRight;
        if (mInternalListener != null) {
            mInternalListener.onReadingDirectionChanged(getReadingDirection());
        }
        if (mListener != null) {
            mListener.onReadingDirectionChanged(getReadingDirection());
        }
    }

    public void setReadingDirection(int direction) {
        // 0 selects reading right and any other value reading left, the same rule loadState
        // applies.
        mReadingDirectionRight = direction == 0;
        if (mInternalListener != null) {
            mInternalListener.onReadingDirectionChanged(getReadingDirection());
        }
        if (mListener != null) {
            mListener.onReadingDirectionChanged(getReadingDirection());
        }
    }

    /**
     * Sets the book name
     *
     * @param bookName the name of the book/album
     */
    public void setBookName(String bookName) {
        mBookName = bookName;
    }

    /**
     * Gets the book name
     */
    public String getBookName() {
        return mBookName;
    }

    /**
     * Gets the page count.
     * <p/>
     * Be aware that this value may change after {@link #setAdapter(PageAdapter)} is called.
     *
     * @return the current page count of contents
     */
    public int getPageCount() {
        return mPageCount;
    }

    /**
     * Gets the current page number starting from 1.
     *
     * @return 1 - the total number of the pages in the adapter
     */
    public int getCurrentPage() {
        return mCurrentPage;
    }

    public PageContent getCurrentPageContent() {
        // Null when there are no pages; otherwise the content of the middle screen, which always
        // shows the current page.
        return mPageCount > 0 ? getMiddleContentHelper().getContentView() : null;
    }

    /**
     * Gets the reading direction: 0 when reading to the right, otherwise 1.
     */
    public int getReadingDirection() {
        return mReadingDirectionRight ? 0 : 1;
    }

    private void showSpinner(int page) {
        PageContainer container = getPageContainer(page);
        if (container != null) {
            container.showSpinner();
        }
    }

    /**
     * Maps a page number to its screen from the current page and direction. Example: current page
     * 5 reading right gives 5 at child 1, 6 at child 2 and 4 at child 0. Reading left swaps 6 and
     * 4, and any other page gets null.
     */
    private PageContainer getPageContainer(int page) {
        PageContainer container = null;
        if (page == mCurrentPage) {
            container = (PageContainer) mWorkspace.getChildAt(1);
        } else if ((page == mCurrentPage + 1 && mReadingDirectionRight)
                || (page == mCurrentPage - 1 && !mReadingDirectionRight)) {
            container = (PageContainer) mWorkspace.getChildAt(2);
        } else if ((page == mCurrentPage + 1 && !mReadingDirectionRight)
                || (page == mCurrentPage - 1 && mReadingDirectionRight)) {
            container = (PageContainer) mWorkspace.getChildAt(0);
        }
        return container;
    }

    private void hideSpinner(int page) {
        PageContainer container = getPageContainer(page);
        if (container != null) {
            container.hideSpinner();
        }
    }

    private void hideRetryView(int page) {
        PageContainer container = getPageContainer(page);
        if (container != null) {
            container.hideRetryView();
        }
    }

    private void showRetryView(int page) {
        PageContainer container = getPageContainer(page);
        if (container != null) {
            container.showRetryView();
        }
    }

    private void notifyPageSwitching(int page) {
        // Only an external listener that also implements PageReaderEventListener2 hears about
        // seek-bar dragging; the internal listener never does.
        if (mListener != null && mListener instanceof PageReaderEventListener2) {
            PageReaderEventListener2 listener = (PageReaderEventListener2) mListener;
            listener.onPageControlSwitching(page);
        }
    }

    /**
     * Shows the built in widget.
     */
    public void showWidget() {
        // Fades in only when the control is enabled, so a disabled bar stays hidden; hideWidget
        // fades out either way.
        if (mBuiltInControl != null && mIsBuiltInControlEnabled) {
            mBuiltInControl.fadeIn();
        }
    }

    /**
     * Hides the built in widget.
     */
    public void hideWidget() {
        if (mBuiltInControl != null) {
            mBuiltInControl.fadeOut();
        }
    }

    /**
     * Gets the reader state.
     *
     * @return the reader state.
     */
    public ReaderState getReaderState() {
        // Direction is stored as 0 or 1 as from getReadingDirection, the form loadState and
        // setReadingDirection read back.
        return new ReaderState(mCurrentPage, getReadingDirection(), mBookName, mInitScaleType);
    }

    /**
     * Sets the built-in touch control enabled or not.
     * The default value is true if nothing is set via this method.
     *
     * @param enabled set true to enable built-in touch control, otherwise false to disable.
     */
    public void setBuiltInTouchControlEnabled(boolean enabled) {
        // The flag is stored for helpers created later and pushed to current helpers only when
        // pages exist, because their array entries are null before setupWorkspaceContent.
        mIsBuiltInTouchControlEnabled = enabled;
        if (mPageCount > 0) {
            for (PageContentHelper helper : mViewHelpers) {
                helper.setBuiltInTouchControlEnabled(enabled);
            }
        }
    }

    /**
     * Sets the touch control enabled or not.
     * When disabled, touch events are dispatched to the child content.
     *
     * @param enabled set true to enable touch control, otherwise false to disable
     */
    public void setTouchControlEnabled(boolean enabled) {
        // The helper flag is the inverse: enabling touch control stops helpers from passing touch
        // events down to their child content.
        mIsTouchControlEnabled = enabled;
        if (mPageCount > 0) {
            for (PageContentHelper helper : mViewHelpers) {
                helper.setDispatchTouchEventToChild(!enabled);
            }

        }
    }

    /**
     * Sets an instance of OnGestureListener to handle gestures including touch events.
     *
     * @param onGestureListener the gesture listener to listen to gestures from the user.
     */
    public void setOnGestureListener(final GestureDetector.OnGestureListener onGestureListener) {
        mOnGestureListener = onGestureListener;
        if (mPageCount > 0) {
            for (PageContentHelper helper : mViewHelpers) {
                helper.setOnGestureListener(onGestureListener);
            }
        }
    }

    public void setEmptyView(View view) {
        // After custom content is set, setEmptyMessage has no effect, because EmptyView drops its
        // text view.
        mEmptyView.setContent(view);
    }

    public void setEmptyView(int resId) {
        View view = LayoutInflater.from(mContext).inflate(resId, null);
        setEmptyView(view);
    }

    public void setEmptyMessage(CharSequence text) {
        mEmptyView.setMessage(text);
    }

    public void setRetryMessage(int resId) {
        setRetryMessage(mContext.getString(resId));
    }

    public void setRetryMessage(CharSequence text) {
        // Stored so that retry layouts installed later through setRetryDialogLayoutResource also
        // receive the message; containers whose retry layout has no text view skip it.
        mRetryMessage = text;
        for (int i = 0; i < 3; ++i) {
            PageContainer pc = (PageContainer) mWorkspace.getChildAt(i);
            pc.setRetryMessage(text);
        }
    }

    public void setPagingTouchSlope(int slope) {
        mPagingTouchSlope = slope;
        if (mWorkspace != null) {
            mWorkspace.setPagingTouchSlope(mPagingTouchSlope);
        }
    }

    /**
     * Finds the helper showing the page with the same mapping as getPageContainer and reapplies
     * initial scale and alignment. This is skipped for non-adjacent pages and while the content
     * view has zero width, as before layout; spinners are not changed here.
     */
    public void notifyContentLoaded(int page) {
        PageContentHelper helper = null;
        if (page == mCurrentPage) {
            helper = getMiddleContentHelper();
        } else if ((page == mCurrentPage + 1 && mReadingDirectionRight)
                || (page == mCurrentPage - 1 && !mReadingDirectionRight)) {
            helper = getRightContentHelper();
        } else if ((page == mCurrentPage - 1 && mReadingDirectionRight)
                || (page == mCurrentPage + 1 && !mReadingDirectionRight)) {
            helper = getLeftContentHelper();
        }

        if (helper != null && helper.getContentView().getWidth() > 0) {
            helper.initialScale();
            helper.initialAlign();
        }
    }

    /**
     * Represents a class that handles events triggered by the PageReader.
     */
    public interface PageReaderEventListener {
        public void onPageChanging();

        public void onPageChanged(int newPage);

        public void onReadingDirectionChanged(int newDirection);

        public void onPageError(int page, int errorCode);
    }

    /**
     * This interface extends {@link PageReaderEventListener}, and notifies the
     * event listener when the user changes the page control.
     *
     */
    public interface PageReaderEventListener2 extends PageReaderEventListener {
        /**
         * page is where the bar currently points while the user drags; the actual jump happens
         * through setPage when the drag ends.
         */
        public void onPageControlSwitching(int page);
    }

    /**
     * Shows a centered default text until setContent replaces it with a caller-supplied view.
     */
    private static class EmptyView extends LinearLayout {

        private TextView textView;

        public EmptyView(Context context) {
            super(context);

            setGravity(Gravity.CENTER);

            textView = new TextView(context);
            textView.setText("No Items");
            addView(textView);
        }

        public void setMessage(CharSequence text) {
            if (textView != null) {
                textView.setText(text);
            }
        }

        public void setContent(View view) {
            removeAllViews();
            addView(view);
            // Clearing the reference turns setMessage into a no-op once custom content is shown.
            textView = null;
        }
    }

    /**
     * Default retry UI, a button above a title, created invisible; PageContainer shows it after
     * onPageError.
     */
    private static class RetryBox extends LinearLayout {
        public final Button buttonRetry;
        public final TextView textTitle;

        public RetryBox(Context context) {
            super(context);

            setGravity(Gravity.CENTER);
            setOrientation(LinearLayout.VERTICAL);

            buttonRetry = new Button(context);
            buttonRetry.setText(STRING_RETRY);

            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            addView(buttonRetry, layoutParams);
            textTitle = new TextView(context);
            addView(textTitle, layoutParams);

            setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Also the initial mRetryMessage; PageContainer.setRetryView compares against this same
     * reference to tell whether a custom message was set.
     */
    private static final CharSequence STRING_RETRY = "Retry";

    /**
     * Workspace that ignores touch events it receives itself and only scrolls
     * when touch events are forwarded through {@link #triggerTouchEvent(MotionEvent)}.
     */
    public static class ReaderWorkspace extends Workspace {
        /**
         * haveActionDown records whether the forwarded gesture has already given the base
         * workspace a down event; fx and fy hold the last position seen by dispatchTouchEvent.
         */
        private boolean haveActionDown = false;
        private float fx, fy;

        public ReaderWorkspace(Context context) {
            super(context);
        }

        /**
         * A slope of zero or more is used as given. A negative slope calls
         * getScaledPagingTouchSlop on ViewConfiguration through ReflectionUtils, with twice
         * mTouchSlop as the default.
         */
        public void setPagingTouchSlope(int slope) {
            if (slope >= 0) {
                mPagingTouchSlop = slope;
            } else {
                ViewConfiguration configuration = ViewConfiguration.get(getContext());
                mPagingTouchSlop = ReflectionUtils.callWithDefault(configuration, "getScaledPagingTouchSlop", mTouchSlop * 2);
            }
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // Every event passing through records its position, in this view's coordinates, so
            // triggerTouchEvent can relocate forwarded events there.
            fx = ev.getX();
            fy = ev.getY();

            return super.dispatchTouchEvent(ev);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Neither intercepting nor handling touches keeps the workspace from scrolling by
            // itself; only events fed through triggerTouchEvent move it.
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return false;
        }

        /*
         * Feeds a forwarded touch event to the Workspace at the last dispatched position.
         * A move without a preceding down starts a drag by synthesizing the down event.
         */
        public void triggerTouchEvent(MotionEvent ev) {
            int action = ev.getAction();
            // This mutates the caller's event, replacing its location with the last dispatched
            // position.
            ev.setLocation(fx, fy);

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    haveActionDown = true;
                    super.onTouchEvent(ev);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A drag that begins in page content can arrive as a move with no down. A down
                    // is synthesized only when the workspace rests exactly on a screen, with no
                    // fractional part, and one pointer is down, so mid-scroll moves and pinches
                    // start no swipe. The move then passes to the base intercept logic before the
                    // regular move below.
                    if (!haveActionDown && getCurrentScreenFraction() % 1f == 0 
                        && ev.getPointerCount() == 1) {
                        ev.setAction(MotionEvent.ACTION_DOWN);
                        super.onTouchEvent(ev);
                        haveActionDown = true;

                        ev.setAction(MotionEvent.ACTION_MOVE);
                        super.onInterceptTouchEvent(ev);
                    }

                    if (haveActionDown) {
                        super.onTouchEvent(ev);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    haveActionDown = false;
                    super.onTouchEvent(ev);
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting one finger of several unlocks both scroll directions and ends the
                    // gesture as an UP, then restores the original action so the caller still sees
                    // ACTION_POINTER_UP.
                    unlockScrollingLeft();
                    unlockScrollingRight();

                    haveActionDown = false;
                    ev.setAction(MotionEvent.ACTION_UP);
                    super.onTouchEvent(ev);

                    ev.setAction(action);
                    break;
                default:
                    super.onTouchEvent(ev);
            }
        }

        public boolean isTouchEventHaveActionDown() {
            return haveActionDown;
        }

        public void clearActionDownEvent() {
            haveActionDown = false;
        }
    }

    /**
     * One screen: the content helper's view, a spinner and a retry view stacked in a FrameLayout.
     * It is a non-static inner class so the retry button can reach PageReader.refresh and
     * mRetryMessage.
     */
    private class PageContainer extends FrameLayout implements OnClickListener {
        private PageContentHelper helper;
        private View mSpinner;
        private View mRetry;
        private TextView mRetryText;
        private View mRetryButtn;

        public PageContainer(Context context) {
            super(context);

            RetryBox r = new RetryBox(context);
            mRetry = r;
            mRetryText = r.textTitle;
            mRetryButtn = r.buttonRetry;
            mRetryButtn.setOnClickListener(this);

            LayoutParams params =
                    new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            addView(mRetry, params);
        }

        public void setRetryMessage(CharSequence text) {
            if (mRetryText != null) {
                mRetryText.setText(text);
            }
        }

        /**
         * A null helper adds no view, as when the containers are first built in initViews.
         */
        public void setView(PageContentHelper helper) {
            this.helper = helper;
            if (helper != null) {
                addView(helper.getView());
            }
        }

        public PageContentHelper getHelper() {
            return helper;
        }

        public void hideRetryView() {
            mRetry.setVisibility(View.INVISIBLE);
        }

        public void showRetryView() {
            mRetry.setVisibility(View.VISIBLE);
            mRetry.bringToFront();
        }

        /**
         * Relies on addSpinner having run, which createPageView does for every container;
         * bringToFront keeps the spinner above content views added later.
         */
        public void showSpinner() {
            mSpinner.setVisibility(View.VISIBLE);
            mSpinner.bringToFront();
        }

        public void hideSpinner() {
            if (mSpinner != null) {
                mSpinner.setVisibility(View.GONE);
            }
        }

        /**
         * A missing or non-TextView title leaves mRetryText null, so messages are skipped; a
         * missing button means there is no retry click. The stored message overrides the layout's
         * own text only when it differs by reference from STRING_RETRY.
         */
        public void setRetryView(View view, int textId, int btnId) {
            removeView(mRetry);
            mRetry = view;

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER);
            mRetry.setVisibility(INVISIBLE);

            View v = mRetry.findViewById(textId);
            if (v != null && v instanceof TextView) {
                mRetryText = (TextView) v;
                if (mRetryMessage != STRING_RETRY) {
                    mRetryText.setText(mRetryMessage);
                }
            } else {
                mRetryText = null;
            }

            mRetryButtn = mRetry.findViewById(btnId);
            if (mRetryButtn != null) {
                mRetryButtn.setOnClickListener(this);
            }
            addView(mRetry, params);
        }

        /**
         * Replaces any previous spinner; the new one starts invisible and centered until
         * showSpinner is called.
         */
        public void addSpinner(View view) {
            removeView(mSpinner);
            mSpinner = view;

            LayoutParams spinnerParams =
                    new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);

            mSpinner.setVisibility(INVISIBLE);
            addView(mSpinner, spinnerParams);
        }

        @Override
        public void onClick(View v) {
            // The retry button reloads through refresh, which loads only the current page into the
            // middle screen, whichever container's button was pressed.
            if (v == mRetryButtn) {
                hideRetryView();
                PageReader.this.refresh();
            }
        }
    }

    /*
     * Handles default controls for {@link PageReader}.
     */
    private static class BuiltInControl implements PageReaderEventListener, SeekBar.OnSeekBarChangeListener {
        /**
         * mPageCount and mDirection are cached copies that refresh reads from the reader, so the
         * progress mapping uses values from the last refresh or direction change.
         */
        private PageReader mPageReader;
        private SeekBar mScrollBar;
        private int mPageCount = 0;
        private int mDirection = 0;

        public BuiltInControl(Context context) {
            mScrollBar = new SeekBar(context);
            mScrollBar.setIndeterminate(false);
            mScrollBar.setProgressDrawable(context.getResources().getDrawable(
                    android.R.drawable.progress_horizontal));
            mScrollBar.setSecondaryProgress(0);
            mScrollBar.setOnSeekBarChangeListener(this);
        }

        public void hide() {
            mScrollBar.setVisibility(View.GONE);
        }

        public void show() {
            mScrollBar.setVisibility(View.VISIBLE);
        }

        public void fadeIn() {
            AnimUtils.fadeInIfNotVisible(mScrollBar);
        }

        public void fadeOut() {
            AnimUtils.fadeOutIfVisible(mScrollBar);
        }

        public void refresh() {
            mPageCount = mPageReader.getPageCount();
            mDirection = mPageReader.getReadingDirection();
            // Progress is 0-based, so 10 pages give a range of 0 to 9.
            mScrollBar.setMax(mPageCount - 1);

            onPageChanged(mPageReader.getCurrentPage());
        }

        public void addViewTo(PageReader pageReader) {
            mPageReader = pageReader;

            LayoutParams bottomParams =
                    new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                            Gravity.BOTTOM);
            pageReader.addView(mScrollBar, bottomParams);
        }

        /**
         * Direction 0 maps page 1 to progress 0, and direction 1 reverses the bar so the last page
         * sits at 0. Example with 10 pages and page 3: direction 0 gives 2 and direction 1 gives
         * 7. progressToPage inverts this: progress 7 gives 10 - 7 = 3.
         */
        private static int pageToProgress(int page, int pageCount, int direction) {
            return direction == 0 ? page - 1 : pageCount - page;
        }

        private static int progressToPage(int progress, int pageCount, int direction) {
            return direction == 0 ? progress + 1 : pageCount - progress;
        }

        @Override
        public void onPageChanged(int newPage) {
            mScrollBar.setProgress(pageToProgress(newPage, mPageCount, mDirection));
        }

        @Override
        public void onPageChanging() {
            // Ignored
        }

        @Override
        public void onReadingDirectionChanged(int newDirection) {
            mDirection = newDirection;
            // Repositions the thumb for the same page under the new mapping.
            onPageChanged(mPageReader.getCurrentPage());
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags notify, so the setProgress calls from onPageChanged do not feed back
            // into the reader.
            if (fromUser) {
                mPageReader.notifyPageSwitching(progressToPage(progress, mPageCount, mDirection));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Ignored
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The page jump happens only when dragging ends, through setPage, which ignores
            // out-of-range pages.
            int progress = seekBar.getProgress();
            int page = progressToPage(progress, mPageCount, mDirection);
            mPageReader.setPage(page);
        }

        @Override
        public void onPageError(int page, int errorCode) {
            // Ignored
        }
    }

    /**
     * Same page and progress mapping as BuiltInControl, but for a seek bar supplied by the caller;
     * it takes over that bar's change listener.
     */
    private static class SeekBarControl implements PageReaderEventListener, SeekBar.OnSeekBarChangeListener {
        private int mPageCount = 0;
        private int mDirection = 0;

        private final PageReader mPageReader;
        private final SeekBar mScrollBar;

        public SeekBarControl(PageReader reader, SeekBar seekBar) {
            mPageReader = reader;
            mScrollBar = seekBar;
            mScrollBar.setOnSeekBarChangeListener(this);
        }

        public void refresh() {
            mPageCount = mPageReader.getPageCount();
            mDirection = mPageReader.getReadingDirection();
            mScrollBar.setMax(mPageCount - 1);

            onPageChanged(mPageReader.getCurrentPage());
            // With no pages the bar is hidden; otherwise it fades in if it is not already visible.
            if (mPageCount <= 0) {
                mScrollBar.setVisibility(View.INVISIBLE);
            } else {
                AnimUtils.fadeInIfNotVisible(mScrollBar);
            }
        }

        private static int pageToProgress(int page, int pageCount, int direction) {
            return direction == 0 ? page - 1 : pageCount - page;
        }

        private static int progressToPage(int progress, int pageCount, int direction) {
            return direction == 0 ? progress + 1 : pageCount - progress;
        }

        @Override
        public void onPageChanged(int newPage) {
            mScrollBar.setProgress(pageToProgress(newPage, mPageCount, mDirection));
        }

        @Override
        public void onPageChanging() {
            // Ignored
        }

        @Override
        public void onReadingDirectionChanged(int newDirection) {
            mDirection = newDirection;
            onPageChanged(mPageReader.getCurrentPage());
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                mPageReader.notifyPageSwitching(progressToPage(progress, mPageCount, mDirection));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Ignored
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int progress = seekBar.getProgress();
            int page = progressToPage(progress, mPageCount, mDirection);
            mPageReader.setPage(page);
        }

        @Override
        public void onPageError(int page, int errorCode) {
            // Ignored
        }
    }
}
