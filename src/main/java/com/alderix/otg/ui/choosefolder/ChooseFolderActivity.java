/*
 * Hosts the folder-picking fragment and returns the chosen directory to whoever started this
 * activity. The launching intent's "ProviderBundle" extra becomes the fragment's arguments and is
 * also read here for the button label and provider type. The move button puts the fragment's
 * current directory into a "currentDir" extra with RESULT_OK, and the cancel button just finishes.
 * The back key goes to the fragment, which either steps up a directory or closes the activity. For
 * WebDAV, each resume asks the gateway for device info and shows the returned device name as the
 * action-bar title.
 */
package com.alderix.otg.ui.choosefolder;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.alderix.otg.AirElite;
import com.alderix.otg.R;
import com.alderix.otg.cgi.AirEliteCGI;
import com.alderix.otg.utils.cgirequest.AsyncCGI;
import com.alderix.otg.utils.cgirequest.OnCGIResultListener;
import com.alderix.otg.utils.ext.client.provider.ADATAProviderType;

import org.json.JSONObject;

public class ChooseFolderActivity extends SherlockFragmentActivity {

    ChooseFolderFragement fragement;
    Bundle bundle;
    
    /**
     * Any clicked view other than btn_move, which here is the cancel button, finishes without
     * calling setResult, so the caller sees the default cancelled result.
     */
    View.OnClickListener click = new View.OnClickListener() {
	public void onClick(View v) {
	    switch(v.getId()) {
	    case R.id.btn_move:
		Intent i = new Intent();
	        // The path comes from the fragment's last listing, so it is an empty string if no
	        // listing has arrived yet.
	        i.putExtra("currentDir", fragement.getDirectoryPath());
	    	setResult(RESULT_OK, i);
	    	finish();
		break;
	    default:
		finish(); 
		break;
	    }
	}
    };

    OnCGIResultListener onCGIResultListener = new OnCGIResultListener() {
        @SuppressLint("NewApi")
	@Override
        public void onSuccess(JSONObject result) {
            // A reply without a "data" object leaves the title unchanged; onFail does nothing
            // either.
            JSONObject obj = result.optJSONObject("data");
            if (obj != null) {
                String deviceName = obj.optString("deviceName");
                getActionBar().setTitle(deviceName);
            }
        }

        @Override
        public void onFail() {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved state keeps the fragment manager from restoring old
        // fragments, so only the fragment added below exists after recreation.
        super.onCreate(null);
        if (AirElite.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
        setContentView(R.layout.activity_choose);
        initActionBar();
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragement = new ChooseFolderFragement();
	// This bundle is kept in a field because onResume and initButton read it again later.
	bundle = getIntent().getBundleExtra("ProviderBundle");
        fragement.setArguments(bundle);
        fragmentManager.beginTransaction()
                .add(R.id.folder_list, fragement)
                .commit();
	initButton();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // provider type 4 is the WebDAV provider
        if(bundle.getInt("ProviderType", ADATAProviderType.SDCARD) == ADATAProviderType.WEBDAV) {
            // This request is sent on every resume, not just the first, so coming back to the
            // screen refreshes the title.
            String url = AirEliteCGI.getSystemPrefix(AirElite.gatewayIP) +
                    "getDeviceInfo";
            new AsyncCGI(url, onCGIResultListener).execute();
        }

    }

    @SuppressLint("NewApi")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back is consumed whenever the fragment exists; the fragment decides whether to go up a
        // level or finish.
        if (keyCode == KeyEvent.KEYCODE_BACK && fragement != null) {
            fragement.onBackClick();
            handled = true;
        }
        if (!handled) {
            return super.onKeyDown(keyCode, event);
        }

        return true;
    }
   
    @SuppressLint("NewApi")
    private void initButton() {
	findViewById(R.id.btn_cancel).setOnClickListener(click);

	// A "State" string in the bundle replaces the move button's label; without one, the move
	// string resource is used.
	String buttonTitle = bundle.getString("State", getResources().getString(R.string.move));
        Button txtMove = (Button) findViewById(R.id.btn_move);
        txtMove.setText(buttonTitle);
	txtMove.setOnClickListener(click);
    }

    public void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setIcon(R.drawable.adata_logo);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
