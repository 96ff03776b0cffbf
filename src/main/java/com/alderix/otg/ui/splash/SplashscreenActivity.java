/*
 * Shows a splash layout picked from the display's current rotation, then after 1500 ms opens the
 * catalog screen and finishes itself. On tablets the orientation follows the sensor in all
 * directions. onCreate builds the layout and calls startMainPage, which starts a one-shot Timer
 * that does the hand-off. onDestroy cancels that timer when the activity is recreated for a
 * configuration change.
 */
package com.alderix.otg.ui.splash;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import com.alderix.otg.AirElite;
import com.alderix.otg.R;
import com.alderix.otg.ui.catalog.CatalogActivity;

import java.util.Timer;
import java.util.TimerTask;

public class  SplashscreenActivity extends Activity {
	private static final String TAG = "SplashscreenActivity";

	/**
	 * Holds the Timer from the most recent onCreate; each call to startMainPage replaces it.
	 */
	private Timer mSplashTimer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		if(AirElite.isTablet(SplashscreenActivity.this)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}

		int rotation = getWindowManager().getDefaultDisplay().getRotation();

		// A display turned 90 or 270 degrees is sideways and gets the "_o" layout; 0 and 180
		// degrees use the default layout.
		if (rotation == android.view.Surface.ROTATION_90 || rotation == android.view.Surface.ROTATION_270){
			setContentView(R.layout.activity_splash_o);
		}
		else{
			setContentView(R.layout.activity_splash);
		}

		startMainPage();
	}

	@Override
	protected void onDestroy() {
		// A splash recreated by a rotation schedules its own timer; the old one must not open a
		// second catalog.
		if (isChangingConfigurations())
			mSplashTimer.cancel();
		super.onDestroy();
	}

	private void startMainPage() {
		mSplashTimer = new Timer();
		// The task runs once, on the Timer's own thread, 1500 ms after scheduling.
		mSplashTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setClass(SplashscreenActivity.this, CatalogActivity.class);
				startActivity(intent);
				// Cancelling after the one-shot task has run lets the timer's thread end.
				mSplashTimer.cancel();
				SplashscreenActivity.this.finish();
			}
		}, 1500);
	}
}
