/*
 * Process-wide holder for a main-device string and a local-device string, created lazily on the
 * first getInstance call. SettingActivity compares the main device with "IsRemoteProvider" to
 * choose its layout.
 */
package com.alderix.otg.mainPicker;

public class MainDevicePicker {

  private static Object instanceLock = new Object();
  private static MainDevicePicker instance = null;
  /**
   * Both strings start empty, so a read before any setter gives an empty string rather than null.
   */
  private String mainDevice = "";
  private String mlocalDevice = "";
    
  private MainDevicePicker () {}
  
  public static MainDevicePicker getInstance() {
    // The null check runs inside the lock, so concurrent first calls still create only one
    // instance.
    synchronized(instanceLock) {
      if (instance == null) {
        instance = new MainDevicePicker();
      }
    }
    return instance;
  }
  public void setMainDevice(String source) {
    this.mainDevice = source;
  }
  public String getMainDevice(){
    return this.mainDevice;
  }
  public void setLocalMainDevice(String source) {
    mlocalDevice = source;
  }
  public String getLocalMainDevice() {
    return this.mlocalDevice;
  }
}
