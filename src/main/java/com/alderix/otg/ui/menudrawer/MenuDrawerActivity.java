/*
 * When the main device is the remote one, sends two CGI requests to the gateway at creation: one
 * that sets the date and time, and a device-info query whose reply fills the nav_remote_txt label.
 * Subclasses also get action-bar setup helpers and a home-button handler that toggles whichever
 * drawer MenuDrawerInstance currently holds.
 */
package com.alderix.otg.ui.menudrawer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.alderix.otg.AirElite;
import com.alderix.otg.R;
import com.alderix.otg.cgi.AirEliteCGI;
import com.alderix.otg.mainPicker.MainDevicePicker;
import com.alderix.otg.utils.cgirequest.AsyncCGI;
import com.alderix.otg.utils.cgirequest.OnCGIResultListener;

import org.json.JSONObject;

public class MenuDrawerActivity extends SherlockFragmentActivity {
	
	private final static String TAG = "MenuDrawerActivity";
	
	/**
	 * Reads data.deviceName from the getDeviceInfo reply; if the data object is absent the label
	 * is left alone, and a missing name sets an empty label because optString defaults to an empty
	 * string.
	 */
	OnCGIResultListener onCGIResultListener = new OnCGIResultListener() {
		
		public void onSuccess(JSONObject result) {
			JSONObject obj = result.optJSONObject("data");
			
			if(obj != null){
				String deviceName = obj.optString("deviceName");
				TextView txtRemote = (TextView) findViewById(R.id.nav_remote_txt);
				txtRemote.setText(deviceName);
			}
		}
		
		public void onFail() {
			
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null instead of savedInstanceState means the superclass restores no saved view
		// or fragment state when the activity is recreated.
		super.onCreate(null);
		
		if(MainDevicePicker.getInstance().getMainDevice().equals("IsRemoteProvider")){
			// The time-set request has a null listener, so its result is not observed, and the
			// device-info request is issued right after it without waiting.
			String setTime = AirEliteCGI.getSystemPrefix(AirElite.gatewayIP)
					+ AirEliteCGI.setDateTime();
			new AsyncCGI(setTime, null).execute();
			
			String url = AirEliteCGI.getSystemPrefix(AirElite.gatewayIP) + "getDeviceInfo";
			new AsyncCGI(url, onCGIResultListener).execute();
		}
		
	}
	
	/**
	 * Takes a string resource id; the CharSequence overload below applies the same settings to
	 * literal text.
	 */
	public void initActionBar(int titleString){
    	final ActionBar actionBar = getSupportActionBar();
		/* initialize Action Bar */
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		actionBar.setTitle(titleString);
		actionBar.setIcon(R.drawable.adata_logo);

    }
	
	public void initActionBar(CharSequence titleString){
    	final ActionBar actionBar = getSupportActionBar();
		/* initialize Action Bar */
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		actionBar.setTitle(titleString);
		actionBar.setIcon(R.drawable.adata_logo);

    }
	
	private void closePreviousActivity (Intent mIntent){
		finish();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Relies on createMenuDrawer having already assigned a current drawer; the home button
			// opens or closes it rather than navigating up.
			MenuDrawerInstance.getInstance().getCurrentMenuDrawer().toggleMenu();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	private void hideMenu(View v){
		v.setVisibility(View.GONE);
	}
}
