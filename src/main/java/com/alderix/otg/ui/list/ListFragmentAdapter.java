/*
 * Adapter that holds a private copy of the fragment's entries and delegates row views to a
 * ListFragmentInterface. setData replaces the copy and notifies the list. sort reorders that copy
 * in place by name or by modification date. Sorting casts every entry to JSONObject, so it works
 * only when T holds JSONObjects and only after setData.
 */
package com.alderix.otg.ui.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alderix.otg.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class ListFragmentAdapter<T> extends BaseAdapter {

	private Context mContext;
	private List<T> mList;
	private ListFragmentInterface<T> mFragment;

	public ListFragmentAdapter(Context context, ListFragmentInterface<T> fragment) {
		mContext = context;
		mFragment = fragment;
	}

	@Override
	public int getCount() {
		int count = 0;
		if (mList != null) {
			count = mList.size();
		}

		return count;
	}

	@Override
	public Object getItem(int position) {
		// Before setData the adapter reports zero entries and a null item; getView, in contrast,
		// reads the list directly.
		return (mList == null ? null : mList.get(position));
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		T entry = mList.get(position);
		return mFragment.createObjectView(mContext, entry, position,
				convertView, parent);
	}

	@Override
	public boolean isEmpty() {
		return (mList == null || mList.size() == 0);
	}

	public void setData(List<T> list, boolean expectMore) {
		// Copying means later changes to the caller's list don't reach the adapter until setData
		// is called again.
		mList = new ArrayList<T>(list);
		notifyDataSetChanged();
	}

	public void sort(String sortMethod) {
		String[] array = mContext.getResources().getStringArray(
				R.array.sort_function);
		// Only the first entry of the sort_function array selects name order; any other value
		// sorts by date.
		if (sortMethod.equals(array[0]))
			sortbyName();
		else
			sortbyDate();
		notifyDataSetChanged();
	}

	@SuppressWarnings("unchecked")
	private void sortbyName() {
		Collections.sort(mList, new Comparator<T>() {

			@Override
			public int compare(T l, T r) {
				JSONObject lhs_s = (JSONObject) l;
				JSONObject rhs_s = (JSONObject) r;
				String lh_Name = lhs_s.optString("name");
				String rh_Name = rhs_s.optString("name");
				// Plain String.compareTo is case-sensitive, so "Zebra" sorts before "apple"; a
				// missing "name" gives "" and sorts first.
				return lh_Name.compareTo(rh_Name);
			}

		});
	}

	@SuppressWarnings("unchecked")
	private void sortbyDate() {
		Collections.sort(mList, new Comparator<T>() {

			@Override
			public int compare(T l, T r) {
				JSONObject lhs_s = (JSONObject) l;
				JSONObject rhs_s = (JSONObject) r;
				String lh_Date = lhs_s.optString("date_modify");
				String rh_Date = rhs_s.optString("date_modify");
				// Dates are compared as text, so the order follows time only when the stored
				// format's text order matches time order.
				return lh_Date.compareTo(rh_Date);
			}

		});
	}

}
