package com.alderix.otg.host;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * The host's Wi-Fi: like a phone's WifiManager, it always has a DhcpInfo, all zeros while no
 * network is joined (Robolectric's own gives null until one is set).
 */
@Implements(WifiManager.class)
public class HostWifiManager extends ShadowWifiManager {

	@Implementation
	@Override
	protected DhcpInfo getDhcpInfo() {
		DhcpInfo info = super.getDhcpInfo();
		// A new DhcpInfo has every field zero. One that was set through Robolectric is passed
		// through unchanged.
		return info != null ? info : new DhcpInfo();
	}
}
