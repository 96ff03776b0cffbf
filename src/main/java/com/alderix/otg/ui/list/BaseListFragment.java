/*
 * Base list fragment that stacks a ListView, a loading view and an empty view in one FrameLayout
 * and fades between them. Subclasses supply a ListFragmentInterface that creates the loading and
 * empty views, the row views (through ListFragmentAdapter) and click handling. Calls run in this
 * order: onCreate loads the fade animations and keeps the instance across configuration changes,
 * onCreateView builds the views, and onActivityCreated attaches the adapter and shows the loading
 * view. onDestroyView drops the view references while the retained fragment and its adapter live
 * on, so visibility calls need a live view hierarchy.
 */
package com.alderix.otg.ui.list;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;

public abstract class BaseListFragment<T> extends SherlockFragment 
{
	protected ListFragmentAdapter<T> mAdapter;
	private Context mContext;
	private FrameLayout mFrameLayout;
	private AdapterView<ListAdapter> mListView;
	private View mLoadingView, mEmptyView;

	private Animation mAnimFadeIn, mAnimFadeOut;

	boolean mUsePathAsTitle;
	/**
	 * The clicked row's adapter item is cast to T and passed with the row view to the subclass's
	 * onEntryClick.
	 */
	private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener()
	{
		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			T entry = (T)mAdapter.getItem(position);
			getResourceAdapter().onEntryClick(entry, view);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		mContext = getActivity();
		mAnimFadeIn = AnimationUtils.loadAnimation(mContext,android.R.anim.fade_in);
		mAnimFadeOut = AnimationUtils.loadAnimation(mContext,android.R.anim.fade_out);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		Context context = container.getContext();
		mFrameLayout = new FrameLayout(context);

		/* Create list frame */
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		// Starts invisible and the empty view gone, while the loading view keeps its default
		// visibility, so loading shows first.
		mListView = new ListView(context);
		mListView.setOnItemClickListener(mOnItemClickListener);
		mListView.setVisibility(View.INVISIBLE);
		mFrameLayout.addView(mListView, params);

		/* Create loading frame */
		FrameLayout.LayoutParams LoadingParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
		LoadingParams.gravity = Gravity.CENTER;
		mLoadingView = getResourceAdapter().createLoadingView(context);
		mFrameLayout.addView(mLoadingView, LoadingParams);

		/* Create empty frame */
		FrameLayout.LayoutParams emptyParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
		emptyParams.gravity = Gravity.CENTER;
		mEmptyView = getResourceAdapter().createEmptyView(context);
		mEmptyView.setVisibility(View.GONE);
		mFrameLayout.addView(mEmptyView, emptyParams);

		return mFrameLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d("TAG","onActivityCreated");
		mAdapter = new ListFragmentAdapter<T>(getActivity(),
				getResourceAdapter());
		mListView.setAdapter(mAdapter);
		setListShown(false);
	}

	/**
	 * Needs mAdapter from onActivityCreated. Shown with entries: list in, empty out. Shown with
	 * none: empty in, list out. Not shown: loading in, the other two out. A view hidden here
	 * becomes INVISIBLE, not GONE.
	 */
	public void setListShown(boolean shown) {
		if (shown) {
			if (!isEmpty()) {
				animateInIfInvisible(mListView, mAnimFadeIn);
				animateOutIfVisible(mEmptyView, mAnimFadeOut);
			} else {
				animateInIfInvisible(mEmptyView, mAnimFadeIn);
				animateOutIfVisible(mListView, mAnimFadeOut);
			}
			animateOutIfVisible(mLoadingView, mAnimFadeOut);

		} else {
			animateInIfInvisible(mLoadingView, mAnimFadeIn);
			animateOutIfVisible(mListView, mAnimFadeOut);
			animateOutIfVisible(mEmptyView, mAnimFadeOut);
		}
	}

	/**
	 * Both GONE and INVISIBLE count as not visible, so views hidden either way can fade in.
	 */
	private static void animateInIfInvisible(View view, Animation animation) {
		if (view != null && view.getVisibility() != View.VISIBLE) {
			view.startAnimation(animation);
			view.setVisibility(View.VISIBLE);
		}
	}

	private static void animateOutIfVisible(View view, Animation animation) {
		if (view != null && view.getVisibility() == View.VISIBLE) {
			view.startAnimation(animation);
			view.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mFrameLayout = null;
		// The listener is cleared before the reference is dropped, so the retained fragment is not
		// reached through a stale ListView.
		mListView.setOnItemClickListener(null);
		mListView = null;
		mEmptyView = null;
		mLoadingView = null;
	}

	/**
	 * Same three states as setListShown with no fading. Hidden views become GONE, except a list
	 * that gives way to the empty view, which becomes INVISIBLE. mListView and mLoadingView are
	 * used without null checks, so call this only between onCreateView and onDestroyView.
	 */
	public void setListShownNoAnimation(boolean shown) {
		if (shown) {
			if (!isEmpty()) {
				mListView.setVisibility(View.VISIBLE);
				if(mEmptyView != null)
					mEmptyView.setVisibility(View.GONE);
			} else {
				mEmptyView.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.INVISIBLE);
			}
			mLoadingView.setVisibility(View.GONE);

		} else {
			mLoadingView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.INVISIBLE);
			if (mEmptyView != null)
				mEmptyView.setVisibility(View.GONE);
		}
	}

	private boolean isEmpty() {
		return mAdapter.isEmpty();
	}	
	
	public abstract ListFragmentInterface<T> getResourceAdapter();

	public void setUsePathAsTitle(boolean usePathAsTitle) {
		mUsePathAsTitle = usePathAsTitle;
	}

}
