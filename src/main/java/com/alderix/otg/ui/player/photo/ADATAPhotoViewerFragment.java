/*
 * Shows photos in a paged reader inside a retained fragment, loading each page's image through the
 * shared ADATAImageCache. setArguments parses the photo list and the zero-based start index, and
 * onCreateView builds the reader, its adapter and a page-change listener. When the page changes,
 * the current image is fetched with this fragment as the callback, and its neighbours within
 * PREFETCH_RANGE are prefetched. loadContent fills a page only when the cache already holds its
 * image, and onCache posts a reader refresh once the current page's image arrives. The action-bar
 * show and hide helpers share mIsControlShown and the delayed mHideControl runnable.
 */
package com.alderix.otg.ui.player.photo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.alderix.otg.utils.ext.cache.ADATACacheCallback;
import com.alderix.otg.utils.ext.cache.ADATAImageCache;
import com.alderix.otg.utils.ext.utils.ImageUtil;
import com.alderix.otg.utils.ext.utils.LogUtil;
import com.alderix.otg.utils.ext.utils.reader.ImagePageView;
import com.alderix.otg.utils.ext.utils.reader.PageAdapter;
import com.alderix.otg.utils.ext.utils.reader.PageContent;
import com.alderix.otg.utils.ext.utils.reader.PageReader;
import com.alderix.otg.utils.ext.utils.reader.ReaderState;
import com.alderix.otg.utils.ext.utils.reader.Scale;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADATAPhotoViewerFragment extends SherlockFragment implements ADATACacheCallback<String, Drawable>{
	private ADATAImageCache mImageCache;

	private boolean mIsControlShown = true;
	protected JSONArray mList;
	private int mPage;
	private Handler mHandler;
	protected PageReader mReader;
	private static final String TAG = "ViewerFragment";
	private static final boolean DEBUG = true; 
	protected ReaderAdapter mAdapter;
	private ReaderState mReaderState;
	private View mButtonInitRetry;
	private static final int PREFETCH_RANGE = 1;
	ImagePageView imageView;
	
	ImagePageView mCurrentImageView;
	
	protected static final boolean HONEYCOMB =
	        Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	
	
	/**
	 * Returns the zero-based index of the shown photo, or 0 before the view exists or after it is
	 * destroyed.
	 */
	public int getPageIndex() {
		int index=0;
	    if(mReader != null){
	    	index=(mReader.getCurrentPage()-1);
	    }
	    return index;
	}

    protected void onReaderLoadingFailed(PageReader reader) {
    }
    
    protected void onReaderLoading(PageReader reader) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so mList, mPage and the cache reference survive
        // while onCreateView rebuilds the view.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // Created in onCreate, so the handler is bound to the main thread's looper and every
        // posted runnable below runs there.
        mHandler = new Handler();
        mImageCache = ADATAImageCache.getInstance();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Context context = getActivity();
		mAdapter= new ReaderAdapter();
		mReader = new PageReader(context);
		mReader.setUseDarkSpinner(true);
		mReader.setBackgroundColor(Color.BLACK);
		// A fresh state is read on each view creation and moved to the one-based page mPage+1, so
		// a rebuilt view reopens the last page reported by onPageChanged.
		mReaderState = ReaderState.createFromPreference(getActivity(), "");
		mReaderState.setPage(mPage+1);	
		mReader.setAdapter(mAdapter,mReaderState);
		int ori = getResources().getConfiguration().orientation;
		if (ori == Configuration.ORIENTATION_PORTRAIT) {
			mReader.setDefaultScale(Scale.NONE);
		} else {
			mReader.setDefaultScale(Scale.NONE);
		}
		mReader.setEventListener(new PageReader.PageReaderEventListener() {
            @Override
            public void onPageError(int pageNumber, int reason) {
            }
            
            @Override
            public void onPageChanged(int newPageNumber) {
                // The reader reports one-based pages, while mPage is zero-based. With 5 pages and
                // new page 1, mPage becomes 0, photo 0 is fetched with a callback, photo 1 is
                // prefetched, and index -1 is skipped.
                mPage = newPageNumber - 1;
                fetchImage(mPage, true);
				int pageMax = mAdapter.getPageCount();
                for(int i=1;i<=PREFETCH_RANGE;i++){
					if(mPage + i < pageMax)
						fetchImage(mPage + i, false);
					if(mPage - i >=0)
						fetchImage(mPage - i, false);
				}
            }

            @Override
            public void onReadingDirectionChanged(int scrollAxis) {
            }

            @Override
            public void onPageChanging() {
            }
        }, true);
		return mReader;
	}
    
	@Override
	public void onResume() {
		super.onResume();
        mReader.refresh();
	}
	
	@Override
	public void onPause() {
		super.onPause();
        // Drops a pending auto-hide so that it cannot run while paused.
        mHandler.removeCallbacks(mHideControl);
        mReader.recycleBitmap();
        saveReaderState();
	}
	
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that getPageIndex and the runnable posted by onCache, which both check
        // mReader for null, see that the view is gone.
        mReader = null;
        mAdapter = null;
        mButtonInitRetry = null;
    }
	protected void saveReaderState() {
        mReaderState = mReader.getReaderState();
    }
    
    protected void onLoadReaderState(ReaderState readerState) {
        // for subclass's override.
    }
    
    private void retryInitialization() {
    }
    
    protected void registerLoadingRetryButton(View btn) {
        mButtonInitRetry = btn;
        // The shared click listener dispatches on the clicked view, so only this registered button
        // triggers a retry.
        mButtonInitRetry.setOnClickListener(mOnClickListener);
    }

    private Runnable mHideControl = new Runnable() {

        @Override
        public void run() {
            hideControl();
        }
    };
    
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if (v == mButtonInitRetry) {
                retryInitialization();
                return;
            }
        }
    };
    
    private class ReaderAdapter extends PageAdapter {

    	@Override
    	public int getPageCount() {
    		return mList.length();
    	}
    	
    	/**
    	 * 建立一個輸出顯示內容(PageContent)
    	 * @param reader 該PageAdapter所屬的PageReader.
    	 */
    	@Override
    	public PageContent createContentView(PageReader reader) {
    		// Every page uses the same view type, an ImagePageView bound to this reader.
    		return new ImagePageView(getActivity(), reader);
    	}
    	
    	/**
    	 * 把指定的頁面載入pageContent<br>
    	 * <b>必須在載入完畢後，呼叫{@link PageReader#notifyContentLoaded(int)} .</b><br>
    	 * 可以Override本方式來指定要載入頁面的內容。
    	 * @param pageContent 目前要載入內容的頁面.
    	 * @param pageNumber 要載入內容的頁碼..
    	 * @return 如果已載入內容回應true，若無對應資料回應false(引發頁面轉換失敗事件)。
    	 */
		@Override
		public boolean loadContent(final PageContent pageContent, final int pageNumber) {
			// The view is kept in a local so each posted runnable updates its own page's view.
			final ImagePageView imageView = (ImagePageView) pageContent;
			String imageUri ;
			try {
				// pageNumber is one-based while mList is zero-based.
				imageUri = mList.getJSONObject(pageNumber - 1).getString("uri");
				// Only a cache hit fills the page. A miss returns false, and the image arrives
				// later through fetchImage and onCache.
				final Drawable image = mImageCache.query(imageUri);
				if(image!=null){
					// Setting the bitmap and notifying the reader are posted to the handler's
					// thread rather than done inline.
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							imageView.setImageBitmapResetBase(ImageUtil.DrawableToBitmap(image), true);
							mReader.notifyContentLoaded(pageNumber);
						}
					});
					return true;
				}else{
					return false;
				}		
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}
	}

    /**
     * Restarts the timer: any pending hide is removed before a new one is posted, so only the last
     * call's delay counts. Nothing is scheduled while the controls are already hidden.
     */
    protected final void hideControl(int delay) {
        if (mIsControlShown) {
            mHandler.removeCallbacks(mHideControl);
            mHandler.postDelayed(mHideControl, delay);
        }
    }

    protected final void showControl(int autoHideInterval) {
        // Shows the controls now, then schedules them to hide after autoHideInterval milliseconds.
        showControl();
        hideControl(autoHideInterval);
    }

    @SuppressLint("NewApi")
	protected void showControl() {
        mHandler.removeCallbacks(mHideControl);
        Activity act = getActivity();
        // The platform action bar is touched only on Honeycomb and later, where getActionBar
        // exists.
        if (HONEYCOMB) {
        	act.getActionBar().show();
        }
        mIsControlShown = true;
    }
    @SuppressLint("NewApi")
	protected void hideControl() {
        if (mIsControlShown) {
            if (HONEYCOMB) {
            	getActivity().getActionBar().hide();
            }
            mIsControlShown = false;
        }
    }
    
    @Override
    public void setArguments(Bundle b) {
    	super.setArguments(b);
		// Parses the same JSON layout as the activity. On a parse error, mList and mPage keep
		// their old values.
		String strList = b.getString(ADATAPhotoViewerActivity.KEY_PHOTO_LIST);
		try {
			JSONObject jsObj = new JSONObject(strList);
			mList = jsObj.getJSONArray("list");
			mPage = jsObj.getInt("index");
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
	/**
     * Fetch the image of the given page.
     * @param page Page index of the item.
     * @param reset true to fetch now and get notified, false to only prefetch.
     */
    private void fetchImage(final int page, boolean reset) {
    	String imageUri;
		try {
			// page here is zero-based, unlike loadContent's pageNumber.
			imageUri = mList.getJSONObject(page).getString("uri");
    		if (reset) {
    			LogUtil.d("Fetch Image \"" + imageUri +"\" in Page " + page);
    			// Only the current page's fetch passes this fragment as the callback; prefetches
    			// pass null, so their completion triggers no refresh.
    			mImageCache.fetch(imageUri, this, true);
    		} else {
        		LogUtil.d("PreFetch Image \"" + imageUri +"\" in Page " + page);
    			mImageCache.fetch(imageUri, null, false);
    		}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
	private boolean isCurrentPage(String imageUri) {
		//判別該URI是否為目前的圖片。
		try {
			// Compares against the uri of the zero-based mPage last set by onPageChanged or
			// setArguments.
			String u = mList.getJSONObject(mPage).getString("uri");
			if (u.equals(imageUri)) {
				return true;
			} else {
				return false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	@Override
	public void onCache(String key, Drawable result) {		
		// Results for pages the user has already left are ignored. For the current page, the
		// reader is refreshed on the handler's thread so the page can be loaded again, now from
		// the cache.
		if(isCurrentPage(key)) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
	    			// 重新更新目前Thumbnail的NETWORK影像，並正確的更新screen
					if (mReader != null)
						mReader.refresh();
				}
			});
		}
		
	}
	
	@Override
	public void onFail(String key, String reason) {
		// Failures are only logged, and only while DEBUG is true; the page stays unfilled.
		if (DEBUG) LogUtil.e(String.format(Locale.US, "ADATAImageCache.onFail(%s, %s)", key,reason));
	}
	
	@Override
	public void onProgress(String key, long transferred, long total) {
	}
}
