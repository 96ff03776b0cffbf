/*
 * Hosts a SongListFragement in the file-list layout and gives it the launching intent's
 * SongListBundle extra as its arguments; on tablets every rotation is allowed.
 */
package com.alderix.otg.ui.songlist;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.alderix.otg.AirElite;
import com.alderix.otg.R;

public class SongListActivity extends SherlockFragmentActivity {

	SongListFragement fragement;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null instead of the saved state means the fragment manager restores no earlier
		// fragment, so the one added below is the only one.
		super.onCreate(null);

		if(AirElite.isTablet(this)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}

		setContentView(R.layout.activity_file_list);
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragement = new SongListFragement();
		Bundle bundle = getIntent().getBundleExtra("SongListBundle");
		fragement.setArguments(bundle);
		fragmentManager.beginTransaction()
				.add(R.id.resource_list, fragement).commit();
	}

}
