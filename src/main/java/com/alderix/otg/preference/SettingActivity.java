/*
 * Builds the settings screen from one preference XML and prunes it to one of two layouts,
 * depending on whether the picked main device is the remote provider. The remote layout fills its
 * summaries from CGI queries to the gateway. The USB layout shows the app's own version name.
 * Remote actions chain through listener fields: the SSID entry opens a login dialog and then an
 * SSID dialog that sends two set commands. The Wi-Fi list entry runs start-scan, get-list and
 * stop-scan, each started from the previous success callback, and then opens WifiAccessActivity.
 * The progress dialog and AP list are fields shared by those callbacks.
 */
package com.alderix.otg.preference;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alderix.otg.AirElite;
import com.alderix.otg.R;
import com.alderix.otg.cgi.AirEliteCGI;
import com.alderix.otg.dialog.DialogFactory;
import com.alderix.otg.mainPicker.MainDevicePicker;
import com.alderix.otg.ui.catalog.CatalogActivity;
import com.alderix.otg.ui.menudrawer.MenuDrawerInstance;
import com.alderix.otg.utils.cgirequest.AsyncCGI;
import com.alderix.otg.utils.cgirequest.OnCGIResultListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends PreferenceActivity {

  Preference internetAccess;
  /**
   * Shared by the scan chain. Whichever callback ends the chain dismisses it.
   */
  ProgressDialog progressDialog;
  /**
   * Set from the get-list response and read when stop-scan succeeds, to pass the list on.
   */
  JSONObject aplist;

  @SuppressLint("NewApi")
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    if (AirElite.isTablet(this)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }
    super.onCreate(null);
    addPreferencesFromResource(R.xml.preference);
    initActionBar(R.string.setting);
    // Any value other than "IsRemoteProvider", including the initial empty string, selects the USB
    // layout.
    if (MainDevicePicker.getInstance().getMainDevice()
        .equals("IsRemoteProvider")) {
      loadWifiSetting();
    } else {
      loadUSBSetting();
    }
  }

  /**
   * Removes the USB section and wires the SSID and Wi-Fi list entries. It then starts three
   * gateway queries one after another without waiting, and each listener fills only its own
   * preferences.
   */
  private void loadWifiSetting() {
    final PreferenceScreen preferenceScreen = getPreferenceScreen();
    final Preference usb_info = getPreferenceManager().findPreference("usb_info");
    preferenceScreen.removePreference(usb_info);
    findPreference("ssid")
        .setOnPreferenceClickListener(new OnPreferenceClickListener() {

          @Override
          public boolean onPreferenceClick(final Preference preference) {
            // isLogin becomes true after a successful login, so only the first SSID tap in this
            // activity asks for credentials. Returning true marks the click as handled.
            if (isLogin) {
              setSSIDDialog();
            } else {
              loginDialog(false);
            }

            return true;
          }

        });

    internetAccess = findPreference("wifi_list");

    internetAccess
        .setOnPreferenceClickListener(new OnPreferenceClickListener() {
          @Override
          public boolean onPreferenceClick(final Preference preference) {
            // Starts the scan chain directly, with no login step. The dialog stays up until a
            // later callback in the chain dismisses it.
            progressDialog = ProgressDialog.show(SettingActivity.this, "Loading", "");
            final String url = AirEliteCGI.getWifiPrefix(AirElite.gatewayIP) + "startApScan";
            final AsyncCGI task = new AsyncCGI(url, onStartAPScanResultListener);
            task.execute();
            return true;
          }
        });

    String url = AirEliteCGI.getWifiPrefix(AirElite.gatewayIP) + "getApClientInfo";
    AsyncCGI apClientTask = new AsyncCGI(url, onApClientInfoResultListener);
    apClientTask.execute();

    url = AirEliteCGI.getWifiPrefix(AirElite.gatewayIP) + "getWifiInfo";
    AsyncCGI task = new AsyncCGI(url, onWifiInfoResultListener);
    task.execute();

    url = AirEliteCGI.getSystemPrefix(AirElite.gatewayIP) + "getDeviceInfo";
    task = new AsyncCGI(url, onDeviceInfoResultListener);
    task.execute();
  }

  /**
   * Removes the network, Wi-Fi info and quick manual entries. The version then lands in
   * usb_version, because setSoftwareVersion takes its non-remote branch here.
   */
  private void loadUSBSetting() {
    final PreferenceScreen preferenceScreen = getPreferenceScreen();
    final Preference network = getPreferenceManager().findPreference("network");
    final Preference wifi_info = getPreferenceManager().findPreference("wifi_info");
    final Preference quick_manual = getPreferenceManager().findPreference("quick_manual");
    preferenceScreen.removePreference(network);
    preferenceScreen.removePreference(wifi_info);
    preferenceScreen.removePreference(quick_manual);
    setSoftwareVersion(catchManifestVersion());
  }

  private String catchManifestVersion() {
    // Fallback shown only when looking up this app's own package throws NameNotFoundException.
    String version = "0.5";
    try {
      final PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
      version = pi.versionName;
    } catch (final PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return version;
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

  @Override
  public void setContentView(final int layoutResID) {
    final Display display = getWindowManager().getDefaultDisplay();
    final int rotation = display.getRotation();
    MenuDrawerInstance.getInstance()
        .setInitMenuDrawer(this, layoutResID, rotation);
    onContentChanged();
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
    case android.R.id.home:
      // The home icon toggles the menu drawer instead of navigating up.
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
    // CLEAR_TOP removes activities above an existing catalog instance, then super.onBackPressed
    // finishes this screen.
    launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(launchIntent);
    super.onBackPressed();
  }

  /**
   * Picks the preference key with the same device test as onCreate. On the remote path it is
   * called with the firmware version from the device-info reply. The Wi-Fi-info reply also writes
   * "version", so when both arrive, the later one decides what is shown.
   */
  protected void setSoftwareVersion(final String version) {
    if (MainDevicePicker.getInstance().getMainDevice()
        .equals("IsRemoteProvider")) {
      findPreference("version").setSummary(version);
    } else {
      findPreference("usb_version").setSummary(version);
    }
  }

  /**
   * After matching credentials, isInternetAccess chooses the next step: true starts the same scan
   * chain as the Wi-Fi list tap, and false opens the SSID dialog. Both fields must match exactly
   * and with case, or isLogin is reset to false and the dialog closes with no message.
   */
  public void loginDialog(final boolean isInternetAccess) {
    final View v = LayoutInflater.from(SettingActivity.this)
        .inflate(R.layout.dialog_login, null);
    final EditText username = (EditText) v.findViewById(R.id.editUsername);
    final EditText password = (EditText) v.findViewById(R.id.editPwd);
    final AlertDialog.Builder alert = new AlertDialog.Builder(this);

    alert.setTitle("Login");
    alert.setView(v);

    alert.setPositiveButton("Login", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int whichButton) {
        final String strUsername = username.getText()
            .toString();
        final String strpwd = password.getText()
            .toString();
        if (strUsername.equals(mUsername) && strpwd.equals(mPassword)) {
          SettingActivity.this.isLogin = true;
          // SUCCESS
          if (isInternetAccess) {
            progressDialog = ProgressDialog.show(SettingActivity.this, "Loading", "");
            final String url = AirEliteCGI.getWifiPrefix(AirElite.gatewayIP) + "startApScan";
            final AsyncCGI task = new AsyncCGI(url, onStartAPScanResultListener);
            task.execute();
          } else {
            setSSIDDialog();
          }
        } else {
          SettingActivity.this.isLogin = false;
        }
      }
    });
    alert.setNegativeButton("Cancel", null);
    final AlertDialog alertDialog = alert.create();
    alertDialog.show();
  }

  /**
   * The SSID field is prefilled from the ssid summary, which the Wi-Fi-info reply fills. Confirm
   * sends two requests with null listeners, so their replies are not handled.
   */
  public void setSSIDDialog() {
    final AlertDialog.Builder alert = new AlertDialog.Builder(this);
    alert.setTitle("SSID Setting");
    final View v = LayoutInflater.from(SettingActivity.this).inflate(R.layout.dialog_setssid, null);
    final EditText ssid = (EditText) v.findViewById(R.id.editSSID);
    ssid.setText(findPreference("ssid").getSummary());

    final EditText ap_pwd = (EditText) v.findViewById(R.id.edit_ap_pwd);
    final Spinner security = (Spinner) v.findViewById(R.id.spinner_security);

    alert.setView(v);

    alert.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int whichButton) {
        final String deviceName = ssid.getText()
            .toString();
        final String pwd = ap_pwd.getText()
            .toString();
        final String authType = security.getSelectedItem()
            .toString();

        // The edited SSID text is sent to the system prefix as the device name. The security
        // spinner's label and the password then go to the Wi-Fi prefix.
        String cmd = AirEliteCGI.setDeviceName(deviceName);
        final String url1 = AirEliteCGI.getSystemPrefix(AirElite.gatewayIP) + cmd;
        AsyncCGI task = new AsyncCGI(url1, null);
        task.execute();

        cmd = AirEliteCGI.setWifiParam(6, authType, pwd);
        final String url2 = AirEliteCGI.getWifiPrefix(AirElite.gatewayIP) + cmd;
        task = new AsyncCGI(url2, null);
        task.execute();

      }
    });
    alert.setNegativeButton("Cancel", null);
    final AlertDialog alertDialog = alert.create();
    alertDialog.show();

  }

  private void hideMenu(final View menuDrawer) {
    menuDrawer.setVisibility(View.GONE);
  }

  // For wifi access account
  final String mUsername = "admin";
  final String mPassword = "admin";

  // Check whether the user has already logined wifi router or not.
  public boolean isLogin = false;

  /**
   * With a data object, it shows the SSID, the client count (0 when absent), status On and version
   * 1.0. Without one, it shows a blank SSID, 0 clients and Off.
   */
  OnCGIResultListener onWifiInfoResultListener = new OnCGIResultListener() {

    @Override
    public void onSuccess(final JSONObject json) {
      final JSONObject data = json.optJSONObject("data");
      if (data != null) {
        final String SSID = data.optString("ssid");
        final int clientCount = data.optInt("clientCount", 0);
        findPreference("ssid").setSummary(SSID);
        findPreference("numbers").setSummary(
            String.valueOf(clientCount));
        findPreference("status").setSummary("On");
        findPreference("version").setSummary("1.0");
      } else {
        findPreference("ssid").setSummary("");
        findPreference("numbers").setSummary(String.valueOf(0));
        findPreference("status").setSummary("Off");
      }
    }

    @Override
    public void onFail() {

    }

  };
  /**
   * Puts the deviceName into the nav_remote_txt view and passes fwVersion to setSoftwareVersion.
   */
  OnCGIResultListener onDeviceInfoResultListener = new OnCGIResultListener() {

    @Override
    public void onSuccess(final JSONObject json) {
      final JSONObject data = json.optJSONObject("data");
      if (data != null) {
        final String deviceName = data.optString("deviceName");
        final TextView remoteTxt = (TextView) findViewById(R.id.nav_remote_txt);
        remoteTxt.setText(deviceName);

        final String fw_ver = data.optString("fwVersion");
        setSoftwareVersion(fw_ver);
      }

    }

    @Override
    public void onFail() {
      // Among the background queries this file starts, only the device-info query reports failure
      // with a dialog.
      DialogFactory.disconnectDialog(SettingActivity.this);
    }

  };

  @SuppressLint("NewApi")
  OnCGIResultListener onApClientInfoResultListener = new OnCGIResultListener() {

    @Override
    public void onSuccess(final JSONObject json) {
      final JSONObject data = json.optJSONObject("data");
      if (data != null) {
        // A missing or non-integer apcliEnable throws JSONException, which is caught and printed
        // so a malformed reply does not crash the screen.
        try {
          data.getInt("apcliEnable");

        } catch (final JSONException e) {
          e.printStackTrace();
        }
      }

    }

    @Override
    public void onFail() {

    }
  };
  /**
   * A reply with data moves on to fetching the list. Without data, or on failure, the chain ends
   * here and the progress dialog is dismissed.
   */
  OnCGIResultListener onStartAPScanResultListener = new OnCGIResultListener() {

    @Override
    public void onSuccess(final JSONObject json) {
      final JSONObject data = json.optJSONObject("data");
      if (data != null) {
        final String url = AirEliteCGI.getWifiPrefix(AirElite.gatewayIP) + "getApList";
        final AsyncCGI task = new AsyncCGI(url, onGetAPListResultListener);
        task.execute();
      } else {
        progressDialog.dismiss();

      }
    }

    @Override
    public void onFail() {
      progressDialog.dismiss();
    }
  };
  OnCGIResultListener onGetAPListResultListener = new OnCGIResultListener() {

    @Override
    public void onSuccess(final JSONObject json) {
      final JSONObject data = json.optJSONObject("data");
      // Continues only if the reply has both a data object and an apList array. The whole data
      // object is kept, not just the array.
      final JSONArray array = data != null ? data.optJSONArray("apList") : null;
      if (array != null) {
        aplist = data;
        final String url = AirEliteCGI.getWifiPrefix(AirElite.gatewayIP) + "stopApScan";
        final AsyncCGI task = new AsyncCGI(url, onStopAPScanResultListener);
        task.execute();
      } else {
        progressDialog.dismiss();

      }
    }

    @Override
    public void onFail() {
      progressDialog.dismiss();
    }
  };

  OnCGIResultListener onStopAPScanResultListener = new OnCGIResultListener() {

    @Override
    public void onSuccess(final JSONObject json) {
      final JSONObject data = json.optJSONObject("data");
      // Both branches dismiss the progress dialog. aplist is non-null here because this listener
      // is only requested after get-list stored it.
      if (data != null) {
        progressDialog.dismiss();
        final Intent wifiIntent = new Intent(SettingActivity.this,
            WifiAccessActivity.class);
        // The list crosses to WifiAccessActivity as its JSON string under the "aplist" extra.
        wifiIntent.putExtra("aplist", aplist.toString());
        startActivity(wifiIntent);
      } else {
        progressDialog.dismiss();
      }
    }

    @Override
    public void onFail() {
      progressDialog.dismiss();
    }
  };
}
