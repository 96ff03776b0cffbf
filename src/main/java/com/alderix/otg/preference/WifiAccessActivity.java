/*
 * Lists nearby access points and lets the user join one through the gateway's CGI. onCreate loads
 * the preference screen and asks the gateway for its current AP-client info. On success the joined
 * SSID is stored in mAPClientSSID, and RefreshUI builds one WifiPreference per AP from the
 * launching intent's "aplist" extra, marking the joined one. Tapping an open AP sends setApClient
 * at once with an empty password, while a secured AP first opens a password dialog that sends the
 * request and then closes the activity. onSetApClientResultListener clears the screen and repeats
 * the info request to rebuild the list.
 */
package com.alderix.otg.preference;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.alderix.otg.AirElite;
import com.alderix.otg.R;
import com.alderix.otg.cgi.AirEliteCGI;
import com.alderix.otg.utils.cgirequest.AsyncCGI;
import com.alderix.otg.utils.cgirequest.OnCGIResultListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiAccessActivity extends SherlockPreferenceActivity {

	/**
	 * Container that receives the AP rows. It is looked up in onCreate before the first request is
	 * sent, and both listeners and RefreshUI use it.
	 */
	PreferenceScreen mScreen;

	/**
	 * SSID the gateway reports as joined, compared with each row's ssid to show the check mark. It
	 * starts empty, so no row is marked until the info request succeeds.
	 */
	String mAPClientSSID = "";

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.wifi_preference);
		getActionBar().setIcon(R.drawable.adata_logo);
		mScreen = (PreferenceScreen) findPreference("wifi_list");

		// The request is asynchronous, so the list stays empty until onApClientInfoResultListener
		// gets a reply. A failed reply leaves it empty because onFail does nothing.
		String url = AirEliteCGI.getWifiPrefix(AirElite.gatewayIP)
				+ "getApClientInfo";
		new AsyncCGI(url, onApClientInfoResultListener).execute();
	}

	OnCGIResultListener onApClientInfoResultListener = new OnCGIResultListener() {

		@Override
		public void onSuccess(JSONObject json) {
			// A reply without a "data" object keeps the previous SSID but still rebuilds the list.
			// A "data" object without "ssid" resets the SSID to empty.
			JSONObject data = json.optJSONObject("data");
			if (data != null) {
				try {
					mAPClientSSID = data.getString("ssid");
				} catch (JSONException e) {
					mAPClientSSID = "";
					e.printStackTrace();
				}
			}
			// RefreshUI only appends rows, so any caller that rebuilds the list must empty mScreen
			// first, as onSetApClientResultListener does.
			RefreshUI();
		}

		@Override
		public void onFail() {
		}

	};

	OnCGIResultListener onSetApClientResultListener = new OnCGIResultListener() {

		@Override
		public void onSuccess(JSONObject json) {
			JSONObject data = json.optJSONObject("data");
			if (data != null) {
				// Clearing before the new info request stops the rebuilt rows from stacking on the
				// old ones. A reply without "data" leaves the screen as it is.
				mScreen.removeAll();
				String url = AirEliteCGI.getWifiPrefix(AirElite.gatewayIP)
						+ "getApClientInfo";
				new AsyncCGI(url, onApClientInfoResultListener).execute();
			}
		}

		@Override
		public void onFail() {
		}
	};

	/**
	 * Builds one row per entry of the "apList" array in the launching intent's "aplist" JSON. A
	 * missing or malformed extra, or one without that array, builds no row.
	 */
	private void RefreshUI() {

		Intent intent = getIntent();
		String aplist = intent.getStringExtra("aplist");

		JSONObject data = new JSONObject();
		try {
			if (aplist != null)
				data = new JSONObject(aplist);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONArray apList = data.optJSONArray("apList");

		// The null check in the condition makes a missing "apList" build no rows instead of
		// throwing.
		for (int index = 0; apList != null && index < apList.length(); index++) {
			JSONObject ap = apList.optJSONObject(index);
			WifiPreference pref = new WifiPreference(this, ap, mAPClientSSID);
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {

					WifiPreference wifipref = (WifiPreference) preference;

					// WifiPreference.onBindView fills in hasSecurity from the row's "security"
					// field, so the value matches the lock icon shown on the tapped row.
					if (wifipref.hasSecurity()) {
						setSSIDDialog(wifipref.getAP());
					} else {
						// open network: connect directly with an empty password
						JSONObject apData = wifipref.getAP();
						String ssid = apData.optString("ssid");
						int channel = apData.optInt("channel");
						String security = apData.optString("security");
						String password = "";
						String extCh = apData.optString("extCh");

						String setApClientUrl = AirEliteCGI
								.getWifiPrefix(AirElite.gatewayIP)
								+ AirEliteCGI.setApClient(ssid, channel,
										security, password, extCh);

						// No listener is passed, so the gateway's reply is ignored and the list is
						// not redrawn after joining.
						new AsyncCGI(setApClientUrl, null).execute();
					}

					return true;
				}
			});

			mScreen.addPreference(pref);
		}

	}

	/**
	 * Shows the SSID read-only with a password field. Only Confirm sends setApClient, using the
	 * AP's own ssid, channel, security and extCh with the typed password. Cancel just dismisses
	 * the dialog.
	 */
	public void setSSIDDialog(final JSONObject apData) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("SSID Setting");
		LayoutInflater inflator = LayoutInflater.from(this);
		View v = inflator.inflate(R.layout.dialog_setssid, null);
		final EditText ssid = (EditText) v.findViewById(R.id.editSSID);
		ssid.setText(apData.optString("ssid"));
		// The request reads ssid from apData rather than from this field, so disabling it only
		// stops the user from editing what is shown.
		ssid.setEnabled(false);

		final EditText ap_pwd = (EditText) v.findViewById(R.id.edit_ap_pwd);

		alert.setView(v);
		alert.setPositiveButton("Confirm",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						String ssid = apData.optString("ssid");
						int channel = apData.optInt("channel");
						String security = apData.optString("security");
						String password = ap_pwd.getText().toString();
						String extCh = apData.optString("extCh");

						String setApClientUrl = AirEliteCGI
								.getWifiPrefix(AirElite.gatewayIP)
								+ AirEliteCGI.setApClient(ssid, channel,
										security, password, extCh);

						new AsyncCGI(setApClientUrl, null).execute();

						// The activity closes right after queuing the request, without waiting for
						// the gateway's reply.
						finish();
					}
				});

		alert.setNegativeButton("Cancel", null);

		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}
}
