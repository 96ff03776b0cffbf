/*
 * A SwitchPreference that keeps the Context it was built with and adds no behaviour beyond the
 * framework switch.
 */
package com.alderix.otg.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.SwitchPreference;

@SuppressLint("NewApi")
public class ClickSwitchPreference extends SwitchPreference {
  Context mContext;
	public ClickSwitchPreference(Context context) {
		super(context);
		mContext = context;
	}
}
