/*
 * Shows the manual preference screen with an action bar and a menu-drawer layout. Tapping the
 * operator1 entry shows a long toast of the operator string without consuming the click. Back and
 * the home button are redirected to the catalog screen and the drawer.
 */
package com.alderix.otg.manual;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.view.Display;
import android.view.MenuItem;
import android.widget.Toast;

import com.alderix.otg.AirElite;
import com.alderix.otg.R;
import com.alderix.otg.ui.catalog.CatalogActivity;
import com.alderix.otg.ui.menudrawer.MenuDrawerInstance;

import net.simonvt.menudrawer.MenuDrawer;

import org.json.JSONObject;

public class ManualActivity extends PreferenceActivity{
  Preference internetAccess;
  ProgressDialog progressDialog;
  JSONObject aplist;
  private MenuDrawer menuDrawer;

  @SuppressLint("NewApi")
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    // Tablets get full-sensor rotation, and this is set before super.onCreate so the window starts
    // with it.
    if (AirElite.isTablet(this)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }
    // Passing null means the framework restores no saved state for this screen's views.
    super.onCreate(null);
    addPreferencesFromResource(R.xml.manual_preference);
    initActionBar(R.string.manual);
    setOnClickListener("operator1");
  }

  private void setOnClickListener(String key) {
    Preference manual = getPreferenceManager()
        .findPreference(key);
    manual.setOnPreferenceClickListener(new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        Toast.makeText(ManualActivity.this, getString(R.string.operator), Toast.LENGTH_LONG).show();
        // Returning false leaves the click unhandled, so the preference's default click behaviour
        // still runs after the toast.
        return false;
      }
    });
  }
  
  @SuppressLint("NewApi")
  public void initActionBar(final int title_resId) {
    final ActionBar actionbar = getActionBar();
    actionbar.setDisplayShowTitleEnabled(true);
    actionbar.setDisplayHomeAsUpEnabled(true);
    actionbar.setHomeButtonEnabled(true);
    actionbar.setTitle(title_resId);
    actionbar.setIcon(R.drawable.adata_logo);
  }

  /**
   * Replaces the normal content setup: the menu-drawer helper builds the layout for the current
   * display rotation instead.
   */
  @Override
  public void setContentView(final int layoutResID) {
    final Display display = getWindowManager().getDefaultDisplay();
    int rotation = display.getRotation();
    MenuDrawerInstance.getInstance().setInitMenuDrawer(this,
        layoutResID, rotation);
    // The normal setContentView, which would trigger this callback, is never called, so it is
    // invoked by hand to let the preference list bind to the new content.
    onContentChanged();
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
    case android.R.id.home:
      // The action-bar home icon opens or closes the drawer instead of navigating up.
      MenuDrawerInstance.getInstance().getCurrentMenuDrawer()
          .toggleMenu();
      return true;
    default:
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onBackPressed() {
    final Intent launchIntent = new Intent(this,
        CatalogActivity.class);
    // CLEAR_TOP removes any activities above an existing catalog instance in the task.
    // super.onBackPressed then finishes this screen.
    launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(launchIntent);
    super.onBackPressed();
  }
}
