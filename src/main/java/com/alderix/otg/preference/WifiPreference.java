/*
 * Draws one access-point row from its JSON: the ssid, a check mark when it equals the joined SSID
 * passed in, a lock icon unless security is "NONE", and a four-level signal icon.
 */
package com.alderix.otg.preference;

import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alderix.otg.R;

import org.json.JSONObject;

class WifiPreference extends Preference {

	JSONObject ap = null;

	/**
	 * Set on each bind from the AP's "security" field, and false until the row is first bound.
	 */
	private boolean _hasSecurity = false;

	private String mAPClientSSID;

	public WifiPreference(Context context, JSONObject A_ap, String A_APClientSSID) {
		super(context);
		ap = A_ap;
		setLayoutResource(R.layout.preference_wifi_ap);
		mAPClientSSID = A_APClientSSID;
	}

	public boolean hasSecurity() {
		return _hasSecurity;
	}

	public JSONObject getAP() {
		return ap;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		ImageView imgCheck = (ImageView) view.findViewById(R.id.imgCheck);
		imgCheck.setVisibility(View.INVISIBLE);

		TextView txtSSID = (TextView) view.findViewById(R.id.txtSSID);
		String SSID = ap.optString("ssid");
		txtSSID.setText(SSID);

		// show the check mark for the currently joined AP
		if (SSID.equals(mAPClientSSID)) {
			imgCheck.setVisibility(View.VISIBLE);
		} else {
			imgCheck.setVisibility(View.INVISIBLE);
		}

		ImageView imgLock = (ImageView) view.findViewById(R.id.imgLock);
		String security = ap.optString("security");
		// The match is exact and case-sensitive. A missing "security" reads as "" and counts as
		// secured.
		if (security.equals("NONE")) {
			imgLock.setVisibility(View.INVISIBLE);
			_hasSecurity = false;
		} else {
			imgLock.setVisibility(View.VISIBLE);
			_hasSecurity = true;
		}

		ImageView imgSignal = (ImageView) view.findViewById(R.id.imgSignal);
		// Signal is split into buckets of 25. For example, 60 is not below 50 but is below 75, so
		// it shows wifi_2. A missing value reads as 0 and shows wifi_0.
		int signal = ap.optInt("signal");
		if (signal < 25) {
			imgSignal.setImageResource(R.drawable.wifi_0);
		} else if (signal < 50) {
			imgSignal.setImageResource(R.drawable.wifi_1);
		} else if (signal < 75) {
			imgSignal.setImageResource(R.drawable.wifi_2);
		} else {
			imgSignal.setImageResource(R.drawable.wifi_3);
		}

	}
}
