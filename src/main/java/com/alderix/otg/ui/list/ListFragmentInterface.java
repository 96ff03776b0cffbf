/*
 * Callbacks that let BaseListFragment and ListFragmentAdapter hand view creation and click
 * handling for entries of type T to the concrete list.
 */
package com.alderix.otg.ui.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public interface ListFragmentInterface<T> {
	
	public void onRetryClick();
	public void onEntryClick(T entry, View view);
	public void onBackClick();
	
	public View createErrorView(Context context, int errorCode);
	public View createEmptyView(Context context);
	public View createLoadingView(Context context);
	public View createObjectView(Context context, T object, int position, View returnView, ViewGroup root);
}
